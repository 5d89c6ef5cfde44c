package eu.velvevo.commons.syntax.json

/**
 * Wrap an existing IJsonSerialXXX and provide a stack of what is currently written.
 * It may used to avoid writting something under some conditions
 */
abstract class JsonSerialStackWrapper(sub: IJsonSerial): IJsonSerial {

  var sub = sub

  /**
   * Contains Int for arrays (index of the last served element, -1 if none) or String for objects (last served key).
   * Last element may be null if a startXX has been processed and not a endXXX
   */
  val stack = ArrayList<Any?>()

  private var stopAt = Int.MAX_VALUE

  private var keyPending = false

  final override fun k(k: CharSequence): IJsonSerial {
    // While a value is being skipped, its key is dropped as well.
    if(stack.size < stopAt) {
      // This slot was set to null by startObj, so it now records the last key seen in this object.
      // The key itself is written with its value, once the value is accepted.
      stack[stack.lastIndex] = k.toString()
      keyPending = true
    }
    return this
  }

  protected open fun k_(k: String) { sub.k(k) }

  final override fun str(str: CharSequence?) {
    if(isValOk(false)) str_(str)
  }
  protected open fun str_(str: CharSequence?) { sub.str(str) }

  final override fun str(body: (Appendable) -> Unit) {
    if(isValOk(false)) str_(body)
  }
  protected open fun str_(body: (Appendable) -> Unit) { sub.str(body) }

  final override fun num(n: Number) {
    if(isValOk(false)) num_(n)
  }
  protected open fun num_(n: Number) { sub.num(n) }

  final override fun bool(b: Boolean) {
    if(isValOk(false)) bool_(b)
  }
  protected open fun bool_(b: Boolean) { sub.bool(b) }

  final override fun nuLL() {
    if(isValOk(false)) nuLL_()
  }
  protected open fun nuLL_() { sub.nuLL() }

  /**
   * A container is pushed on the stack even when it is skipped, so the depth of a skipped value
   * stays known until its end.
   */
  final override fun startObj() {
    if(isValOk(true)) startObj_()
    stack.add(null)
  }
  protected open fun startObj_() { sub.startObj() }

  /**
   * During a skip, the end that matches the skipped container is swallowed, which keeps the stack
   * and the sub serializer in step.
   */
  final override fun endObj() {
    if(isEndOk()) endObj_()
  }
  protected open fun endObj_() { sub.endObj() }

  final override fun startArr() {
    if(isValOk(true)) startArr_()
    stack.add(-1)
  }
  protected open fun startArr_() { sub.startArr() }

  final override fun endArr() {
    if(isEndOk()) endArr_()
  }
  protected open fun endArr_() { sub.endArr() }


  protected open fun isNextValAccepted() = true

  /**
   * The value at the current depth and everything nested in it are skipped: a scalar at this depth,
   * or a container up to its end, closes the skip.
   */
  protected fun stopCurrentVal() { stopAt = stack.size }

  /**
   * The index or key of every value moves on, written or not, so the stack keeps the path of the
   * source. A rejected scalar is only dropped; a rejected container is skipped up to its end.
   */
  private fun isValOk(start: Boolean): Boolean {
    // Deeper than the skipped container, everything is dropped.
    if(stack.size > stopAt) return false
    val ok = stack.size < stopAt && isNextValAccepted()
    startVal()
    if(keyPending) {
      keyPending = false
      if(ok) k_(stack.last() as String)
    }
    if(!ok) stopAt = if(start) stack.size else Int.MAX_VALUE
    return ok
  }

  private fun isEndOk(): Boolean {
    stack.removeLast()
    if(stack.size > stopAt) return false
    // Back at stopAt, this is the end of the skipped container: it is consumed and skipping stops.
    val ok = stack.size < stopAt
    stopAt = Int.MAX_VALUE
    return ok
  }

  /**
   * Array indexes move before the value is written, so the index counts up from -1 and the first
   * element gets 0. Object keys are set by k() instead.
   */
  private fun startVal() {
    if(stack.isEmpty()) return
    val last = stack.last()
    if(last is Int) stack[stack.lastIndex] = last + 1
  }

}
