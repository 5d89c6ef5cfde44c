/*
 * Checks magic-number predicates compiled from expression strings against streams and files, and
 * that MagicNumberChecker rejects input too short for its pattern.
 */
package eu.velvevo.commons.util.io

import eu.velvevo.commons.util.lang.MutableInt
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MagicNumberTest {

  /**
   * An empty anonymous subclass gives access to the FACTORY that compiles the expression strings.
   */
  val predicates = object : MagicNumberPredicates<Any>() {}

  fun compile(exp: String) = predicates.FACTORY.compilePredicate(exp, MutableInt(), exp.length)

  @Test
  fun checksStreamsAndFiles(@TempDir dir: File) {
    val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 0x1A, 10, 0)
    assertTrue(compile("isPng").match(ByteArrayInputStream(png)))
    assertFalse(compile("isZip").match(ByteArrayInputStream(png)))
    // 0x50 and 0x4E are the codes of 'P' and 'N', which the array holds at indexes 1 and 2.
    assertTrue(compile("isBytesCheck(1, 0x50, 0x4E)").match(ByteArrayInputStream(png)))
    assertTrue(compile("isStringCheck(1, PNG)").match(ByteArrayInputStream(png)))
    val file = File(dir, "f.pdf").apply { writeText("%PDF-1.7") }
    assertTrue(compile("isPdf").match(file))
    assertTrue(compile("isEmpty").match(File(dir, "e").apply { createNewFile() }))
  }

  @Test
  fun shortStreamDoesNotMatch() {
    val zeroEnded: InputStream = ByteArrayInputStream(ByteArray(0))
    // A stream that ends before all expected bytes are read yields false rather than an error.
    assertFalse(MagicNumberChecker(byteArrayOf(0)).accept(zeroEnded))
    assertFalse(MagicNumberChecker(byteArrayOf(1, 0)).accept(ByteArrayInputStream(byteArrayOf(1))))
  }
}
