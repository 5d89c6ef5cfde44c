/*
 * Tests JsonSerial, the builder-style JSON writer, and two wrappers that sit in front of another
 * serial. Output is read back from the out buffer. The depth wrapper is checked through the
 * deepest level seen and its final depth. The stack wrapper is checked through a filter that drops
 * values based on the top of its stack.
 */
package eu.velvevo.commons.syntax.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JsonSerialTest {

  @Test
  fun writesWithBuildersAndOldApi() {
    val s = JsonSerial()
    s.obj {
      k("a").arr { num(1); str("x"); bool(true); nuLL() }
      kStr("s", "t"); kStr("skipped", null); kNum("n", 2)
      k("m"); any(mapOf("z" to listOf(1)))
    }
    // kStr with a null value drops its key entirely, and any() writes a map holding a list as
    // nested JSON.
    assertEquals("""{"a":[1,"x",true,null],"s":"t","n":2,"m":{"z":[1]}}""", s.out.toString())

    val old = JsonSerial()
    old.startArray().valStringStart().valStringPush("ab").valStringPush("c\"d").valStringEnd().valNumber(1).endArray()
    // String pieces are pushed between start and end and escaped as one string.
    assertEquals("""["abc\"d",1]""", old.out.toString())
  }

  @Test
  fun externalValueGetsItsComma() {
    val s = JsonSerial()
    // valWrittenExternally counts a value the caller writes itself, so the comma is already in
    // place when 2 is appended directly.
    s.startArray().valNumber(1).valWrittenExternally()
    s.getAppendable().append("2")
    s.endArray()
    assertEquals("[1,2]", s.out.toString())
  }

  @Test
  fun depthWrapperCountsNestedBuilders() {
    var maxDepth = 0
    val w = object : JsonSerialDepthWrapper(JsonSerial()) {
      override fun startObj_() { super.startObj_(); maxDepth = maxOf(maxDepth, depth + 1) }
      override fun startArr_() { super.startArr_(); maxDepth = maxOf(maxDepth, depth + 1) }
    }
    // Nesting obj, obj, arr gives a deepest level of 3; the depth back at 0 shows every builder
    // closed its level.
    w.obj { k("a").obj { k("b").arr(listOf(1)) } }
    assertEquals(3, maxDepth)
    assertEquals(0, w.depth)
    assertEquals("""{"a":{"b":[1]}}""", (w.sub as JsonSerial).out.toString())
  }

  @Test
  fun stackWrapperSkipsRejectedValues() {
    val out = JsonSerial()
    val w = object : JsonSerialStackWrapper(out) {
      // lastOrNull yields null on an empty stack, which this rule accepts.
      override fun isNextValAccepted() = stack.lastOrNull() != 0 && stack.lastOrNull() != "skip"
    }
    w.obj {
      k("l").arr { num(1); num(2); num(3) }
      k("skip").obj { k("x").arr { num(1); obj { k("y").num(2) } } }
      k("b").num(4)
    }
    // The filter drops the second of the three array numbers; the value under skip, with
    // everything nested in it, is left out together with its key.
    assertEquals("""{"l":[1,3],"b":4}""", out.out.toString())
    assertEquals(0, w.stack.size)
  }
}
