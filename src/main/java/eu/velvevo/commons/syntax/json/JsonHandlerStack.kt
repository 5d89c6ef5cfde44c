/*
 * Records, for each nesting level, which expected key was seen there, so subclasses can test the
 * current key path. Stored entries are compared by identity with the exact keySet strings.
 * fDeltaDepth is 1 normally and 2 while a key, start or end hook runs, which shifts the level the
 * checks read.
 */
package eu.velvevo.commons.syntax.json

// Built at runtime so it is a distinct instance: identity checks never match a caller's "#OtherKey" literal.
internal val OTHERKEY = StringBuilder().append("#OtherKey").toString()

abstract class JsonHandlerStack: JsonHandlerBase() {
  protected val keys = ArrayList<String?>()
  protected var fDeltaDepth = 1

  fun addInStack(key: CharSequence, vararg keySet: String) : Boolean {
    val i = fDepth - 1
    // Fills any skipped levels with OTHERKEY so the slot at i exists.
    while (keys.size <= i) keys.add(OTHERKEY)
    // The keySet instance is stored rather than key itself, so later === checks with that constant
    // succeed.
    for (k in keySet) if (k.contentEquals(key)) { keys[i] = k; return true }
    keys[i] = OTHERKEY
    return false
  }

  fun keysIs(key: String?): Boolean = fDepth == fDeltaDepth && (keys.size > 0) && keys[0] === key
  fun keysEndsWith(key: String?): Boolean = ((fDepth - fDeltaDepth).let { it >= 0 && keys.size > it && keys[it] === key })
  // Compares from the current level backwards, and a missing level reads as OTHERKEY. Example:
  // fDepth 4 and fDeltaDepth 1 check keys[3] against the last argument, then keys[2].
  fun keysEndsWith(vararg stack: String): Boolean {
    var i = fDepth - fDeltaDepth
    var k = stack.size - 1
    while (k >= 0) {
      val o = keys.getOrElse(i--) { OTHERKEY }
      if (o !== stack[k--]) return false
    }
    return true
  }
  fun keysAre(vararg stack: String): Boolean {
    var i = fDepth - fDeltaDepth
    // The stack length must equal the current level plus one, so the whole path from level 0 must
    // match.
    if (i != stack.size - 1) return false
    while (i >= 0) {
      val o = if (keys.size > i) keys[i] else OTHERKEY
      if (o !== stack[i--]) return false
    }
    return true
  }
  fun keysIs(key: String?, offset:Int) : Boolean {
    // A negative offset counts up from the current level, -1 being the parent; else it is a level.
    val i = if (offset < 0) (fDepth - fDeltaDepth + offset) else (offset - fDeltaDepth)
    val o = keys.getOrElse(i) { OTHERKEY }
    return o === key
  }

  final override fun setKey(pKey: CharSequence) { fDeltaDepth = 2; xSetKey(pKey); fDeltaDepth = 1 }
  protected open fun xSetKey(pKey: CharSequence) {}

  final override fun xStartObject() { fDeltaDepth = 2; xStartObject2(); fDeltaDepth = 1 }

  protected open fun xStartObject2() {}

  final override fun xEndObject() { fDeltaDepth = 2; xEndObject2(); fDeltaDepth = 1 }

  protected open fun xEndObject2() {}

  final override fun xStartArray() {
    val i = fDepth - fDeltaDepth
    while (keys.size <= i) keys.add(OTHERKEY)
    // null marks an array level, which only a null query matches.
    keys[i] = null
    fDeltaDepth = 2; xStartArray2(); fDeltaDepth = 1
  }

  protected open fun xStartArray2()  {}

  final override fun xEndArray() { fDeltaDepth = 2; xEndArray2(); fDeltaDepth = 1 }

  protected open fun xEndArray2()  {}
}
