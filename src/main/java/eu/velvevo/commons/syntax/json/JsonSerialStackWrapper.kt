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

  final override fun k(k: CharSequence): IJsonSerial {
    // While a value is being skipped, its key is dropped as well.
    if(stack.size < stopAt) {
      val s = k.toString()
      k_(s)
      // This slot was set to null by startObj, so it now records the last key seen in this object.
      stack[stack.lastIndex] = s
    }
    return this
  }

  protected open fun k_(k: String) { sub.k(k) }

  final override fun str(str: CharSequence?) {
    if(isValOk()) {
      startVal()
      str_(str)
    }
  }
  protected open fun str_(str: CharSequence?) { sub.str(str) }

  final override fun str(body: (Appendable) -> Unit) {
    if(isValOk()) {
      startVal()
      str_(body)
    }
  }
  protected open fun str_(body: (Appendable) -> Unit) { sub.str(body) }

  final override fun num(n: Number) {
    if (isValOk()) {
      startVal()
      num_(n)
    }
  }
  protected open fun num_(n: Number) { sub.num(n) }

  final override fun bool(b: Boolean) {
    if(isValOk()) {
      startVal()
      bool_(b)
    }
  }
  protected open fun bool_(b: Boolean) { sub.bool(b) }

  final override fun nuLL() {
    if(isValOk()) {
      startVal()
      nuLL_()
    }
  }
  protected open fun nuLL_() { sub.nuLL() }

  final override fun startObj() {
    if(isValOkStart()) {
      startVal()
      startObj_()
      stack.add(null)
    }
  }
  protected open fun startObj_() { sub.startObj() }

  /**
   * During a skip, the end that matches the skipped container is swallowed, which keeps the stack
   * and the sub serializer in step.
   */
  final override fun endObj() {
    if(isValOk())  {
      stack.removeLast()
      endObj_()
    }
  }
  protected open fun endObj_() { sub.endObj() }

  final override fun startArr() {
    if(isValOkStart()) {
      startVal()
      startArr_()
      stack.add(-1)
    }
  }
  protected open fun startArr_() { sub.startArr() }

  final override fun endArr() {
    if(isValOk()) {
      stack.removeLast()
      endArr_()
    }
  }
  protected open fun endArr_() { sub.endArr() }


  protected open fun isNextValAccepted() = true

  /**
   * The value at the current depth and everything nested in it are skipped, and the next end or
   * scalar at this depth closes the skip.
   */
  protected fun stopCurrentVal() { stopAt = stack.size }

  private fun isValOk(): Boolean {
    // Deeper than the skipped container, everything is dropped.
    if(stack.size > stopAt) return false
    // Reaching stopAt again marks the end of the skipped value. It is consumed without being
    // written, and skipping stops.
    if(stack.size == stopAt) {
      stopAt = Int.MAX_VALUE
      return false
    }
    return if(isNextValAccepted()) true
    else { stopAt = stack.size; false }
  }

  /**
   * Unlike isValOk, reaching stopAt here keeps the skip active, because the nested start belongs
   * to the skipped value.
   */
  private fun isValOkStart(): Boolean {
    if(stack.size >= stopAt) return false
    return if(isNextValAccepted()) true
    else { stopAt = stack.size; false }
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
