/*
 * Checks the coder helpers by their results: text converted to numbers, lists, enums and dates,
 * random strings drawn from fixed alphabets, and a bit-set draw that returns distinct ints and can
 * be refilled.
 */
package eu.velvevo.commons.util.coder

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoderTest {

  @Test
  fun convertsObjects() {
    assertEquals(42, ObjectConverter.getInt("42"))
    // The empty string falls back to the given default.
    assertEquals(7L, ObjectConverter.getLong("", 7L))
    assertArrayEquals(arrayOf("a", "b"), ObjectConverter.getStringList("a  b"))
    assertTrue(ObjectConverter.stringListContain(ObjectConverter.getStringList(listOf(null, "b")), "b"))
    assertArrayEquals(intArrayOf(1, 5), ObjectConverter.getBoundInt("1,5"))
    assertEquals(Thread.State.NEW, ObjectConverter.getEnum("NEW", Thread.State::class.java, null))
    // 86,400,000 ms is 24 × 3,600,000, so two consecutive days parse exactly one day apart.
    assertEquals(86400000L, ObjectConverter.getDate("1970-01-02") - ObjectConverter.getDate("1970-01-01"))
  }

  @Test
  fun randomStringsUseTheirAlphabet() {
    val s = RandomUtils.randomBase62(12)
    assertEquals(12, s.length)
    assertTrue(s.all { it in RandomUtils.BASE62 })
    assertTrue(RandomUtils.appendRandomBase26(StringBuilder(), 8).all { it in 'a'..'z' })
  }

  @Test
  fun bitSetGivesEachIntOnceAndStaysInRange() {
    val set = RandomFromBitSet(4, 0)
    val drawn = (1..4).map { set.nextInt() }.toSet()
    assertEquals(setOf(0, 1, 2, 3), drawn)
    repeat(50) {
      // Clearing a drawn value leaves it the only one free, so the next draw must return it.
      set.clear(0)
      assertEquals(0, set.nextInt())
    }
    val growing = RandomFromBitSet(2)
    assertEquals((0 until 6).toSet(), (1..6).map { growing.nextInt() }.toSet())
    growing.clear()
    assertEquals((0 until 6).toSet(), (1..6).map { growing.nextInt() }.toSet())
  }
}
