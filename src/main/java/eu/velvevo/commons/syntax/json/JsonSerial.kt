/*
 * Writes JSON text directly into out as calls arrive, and checks each call against a small state
 * machine. currentStatus holds the state of the innermost open container, stackStatus holds the
 * states of the enclosing ones, and needComma says whether a comma must come before the next
 * entry. Every value passes through onStartVal, which checks the state and writes any array comma,
 * and then through onEndVal, which sets the comma flag or ends the document. Containers push a
 * state when they open and pop it when they close. The IJsonSerializer methods forward to the
 * IJsonSerial ones and return this for chaining.
 */
package eu.velvevo.commons.syntax.json

/**
 * Classe s'occupant de sérialiser des données vers du JSON dans une [java.lang.Appendable].
 * Elle gère les virgules et vérifie le contexte d'écriture (clé attendue dans un objet,
 * fermeture d'un objet ou d'un tableau ouvert).
 */
open class JsonSerial(val out: Appendable = StringBuilder()): IJsonSerial, IJsonSerializer {

  /**
   * Stays start until a top-level value is written; onEndVal moves a finished top-level scalar to
   * ended, and after that every value call throws.
   */
  protected var currentStatus = SerialStatus.start

  /**
   * Saved states of the enclosing containers. afterKey is never stored, because pushStatus saves
   * inObj in its place.
   */
  protected val stackStatus = ArrayList<SerialStatus>()

  /**
   * Set after each entry in an array or object and cleared on open and after a key. It is read by
   * onStartVal in arrays and by k in objects.
   */
  protected var needComma = false

  override fun str(str: CharSequence?) {
    if(str == null) nuLL()
    else {
      onStartVal()
      JsonSerializer.writeQuotedJsString(str, out, false)
      onEndVal()
    }
  }

  /**
   * The wrapper passed to body escapes every character into out through writeJsChar, so body
   * writes raw text between the two quotes written here.
   */
  override fun str(body: (Appendable)->Unit) {
    onStartVal()
    out.append('"')
    body(object : Appendable {
      override fun append(c: Char): Appendable {
        JsonSerializer.writeJsChar(c, out)
        return this
      }
      override fun append(csq: CharSequence): Appendable {
        return append(csq, 0, csq.length)
      }
      override fun append(csq: CharSequence, start: Int, end: Int): Appendable {
        for (i in start until end) {
          JsonSerializer.writeJsChar(csq[i], out)
        }
        return this
      }
    })
    out.append('"')
    onEndVal()

  }

  override fun bool(b: Boolean) {
    onStartVal()
    out.append(b.toString())
    onEndVal()
  }

  override fun nuLL() {
    onStartVal()
    out.append("null")
    onEndVal()
  }

  override fun num(n: Number) {
    onStartVal()
    out.append(n.toString())
    onEndVal()
  }

  override fun startObj() {
    onStartVal()
    out.append('{')
    pushStatus(SerialStatus.inObj)
  }

  /**
   * Writes a comma first when the object already holds an entry; for example, after {"a":1 the
   * call k("b") writes ,"b":. It returns this so that a value call can chain.
   */
  override fun k(k: CharSequence): IJsonSerial {
    if(currentStatus == SerialStatus.inObj) {
      if(needComma) out.append(',')
      JsonSerializer.writeQuotedJsString(k, out, false)
      out.append(':')
      currentStatus = SerialStatus.afterKey
      needComma = false
    } else throw Exception("key in wrong context: "+ currentStatus)
    return this
  }

  override fun endObj() {
    // After a key that has no value the status is afterKey, so closing the object here throws.
    if(currentStatus == SerialStatus.inObj) {
      out.append('}')
      popStatus()
    } else throw Exception("endObj in wrong context: "+ currentStatus)
  }

  override fun startArr() {
    onStartVal()
    out.append('[')
    pushStatus(SerialStatus.inArr)
  }

  override fun endArr() {
    if(currentStatus == SerialStatus.inArr) {
      out.append(']')
      popStatus()
    } else throw Exception("endArr in wrong context: "+ currentStatus)
  }

  /**
   * Only the state is cleared; text already written to out stays there.
   */
  override fun reset() {
    currentStatus = SerialStatus.start
    stackStatus.clear()
    needComma = false
  }

  protected fun pushStatus(s: SerialStatus) {
    // A pending key means this container is that key's value, so the object is saved as inObj and
    // expects a new key once the container ends.
    stackStatus.add(if(currentStatus == SerialStatus.afterKey) SerialStatus.inObj else currentStatus)
    currentStatus = s
    needComma = false
  }

  protected fun popStatus() {
    currentStatus = stackStatus.removeLast()
    // The closed container was an entry of its parent, so a comma is needed before the next one;
    // at the top level no comma is needed.
    needComma = when(currentStatus) {
      SerialStatus.inObj, SerialStatus.inArr -> true
      else -> false
    }
  }

  protected open fun onStartVal() {
    when(currentStatus) {
      // In an object, a value must follow a key; afterKey and start write nothing here.
      SerialStatus.inObj -> throw Exception("A key is missing")
      SerialStatus.inArr -> { if(needComma) out.append(',') }
      SerialStatus.ended -> throw Exception("JsonSerializer ended")
      else -> { }
    }
  }

  protected open fun onEndVal() {
    when(currentStatus) {
      SerialStatus.inArr -> needComma = true
      // The value completes the key/value pair, so the object goes back to expecting a key, with a
      // comma before it.
      SerialStatus.afterKey -> { needComma = true; currentStatus = SerialStatus.inObj }
      SerialStatus.start -> currentStatus = SerialStatus.ended
      SerialStatus.ended -> throw Exception("JsonSerializer ended")
      SerialStatus.inObj -> throw Exception("onEndVal in wrong context: "+ currentStatus)
    }
  }

  override fun getOldApi(): JsonSerial = this

  override fun `val`(pObject: Any?): IJsonSerializer {
    any(pObject)
    return this
  }

  override fun key(pKey: CharSequence): IJsonSerializer {
    k(pKey)
    return this
  }

  override fun startObject(): IJsonSerializer {
    startObj()
    return this
  }

  override fun endObject(): IJsonSerializer {
    endObj()
    return this
  }

  override fun startArray(): IJsonSerializer {
    startArr()
    return this
  }

  override fun endArray(): IJsonSerializer {
    endArr()
    return this
  }

  override fun valNull(): IJsonSerializer {
    nuLL()
    return this
  }

  override fun valArray(pArray: Array<Any>): IJsonSerializer {
    arr(pArray)
    return this
  }

  override fun valArray(pArray: Collection<*>): IJsonSerializer {
    arr(pArray)
    return this
  }

  override fun valBoolean(pBoolean: Boolean): IJsonSerializer {
    bool(pBoolean)
    return this
  }

  override fun valNumber(pInt: Int): IJsonSerializer {
    num(pInt)
    return this
  }

  override fun valNumber(pDouble: Double): IJsonSerializer {
    num(pDouble)
    return this
  }

  override fun valNumber(pLong: Long): IJsonSerializer {
    num(pLong)
    return this
  }

  override fun valNumber(pNumber: Number): IJsonSerializer {
    num(pNumber)
    return this
  }

  override fun valObject(pObject: Map<*, *>): IJsonSerializer {
    obj(pObject)
    return this
  }

  override fun valString(pValue: Any?): IJsonSerializer {
    // A null input becomes the empty string "", not JSON null, unlike valStringOrNull.
    val s = pValue?.toString() ?: ""
    str(s)
    return this
  }

  override fun valStringOrNull(pValue: Any?): IJsonSerializer {
    if(pValue == null) nuLL()
    else str(pValue.toString())
    return this
  }

  override fun valWrittenExternally(): IJsonSerializer {
    // The caller writes the whole value through getAppendable() right after this call, so the
    // separating comma is written here and the state moves on.
    onStartVal()
    onEndVal()
    return this
  }

  override var isRestrictASCIIChars: Boolean
    get() = false
    set(pRestrictASCIIChars) {
      throw NotImplementedError()
    }

  override fun getAppendable(): Appendable = out

  override fun valStringStart(): IJsonSerializer {
    // Only the opening quote is written here; fragments follow through valStringPush, and
    // valStringEnd closes the value.
    onStartVal()
    out.append('"')
    return this
  }

  /**
   * Each fragment is escaped like the content of str(), without quotes. Only valStringStart and
   * valStringEnd update the state.
   */
  override fun valStringPush(pFragment: CharSequence?): IJsonSerializer {
    pFragment?.forEach { JsonSerializer.writeJsChar(it, out) }
    return this
  }

  override fun valStringEnd(): IJsonSerializer {
    out.append('"')
    onEndVal()
    return this
  }

  protected enum class SerialStatus {
    start, inObj, afterKey, inArr, ended
  }

}

/**
 * With a null str, neither the key nor the value is written, so the key is absent from the object.
 */
fun IJsonSerial.kStr(k: CharSequence, str: CharSequence?) { if(str != null) this.k(k).str(str) }

/**
 * A null n leaves the key out of the object in the same way.
 */
fun IJsonSerial.kNum(k: CharSequence, n: Number?) { if(n != null) this.k(k).num(n) }
