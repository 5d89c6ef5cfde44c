/*
 * Defines a JSON writing interface whose leaf methods do nothing by default. obj, arr and any are
 * built on those leaves: the composite forms call startX, emit each element or key/value pair,
 * then call endX.
 */
package eu.velvevo.commons.syntax.json

interface IJsonSerial {
  fun reset() {}

  fun str(str: CharSequence?) {}
  fun str(body: Appendable.() -> Unit) {}

  fun bool(b: Boolean) {}
  fun nuLL() {}
  fun num(n: Number) {}

  fun k(k: CharSequence): IJsonSerial = this

  fun startObj() {}
  fun endObj() {}
  fun obj(body: (IJsonSerial.() -> Unit)?) {
    startObj(); body?.invoke(this); endObj()
  }

  fun obj(m: Map<*, *>) {
    startObj(); m.entries.forEach { k(it.key.toString()); any(it.value) }; endObj()
  }

  fun startArr() {}
  fun endArr() {}
  fun arr(body: (IJsonSerial.() -> Unit)?) {
    startArr(); body?.invoke(this); endArr()
  }

  fun arr(a: Array<Any>) {
    startArr(); a.forEach { any(it) }; endArr()
  }

  fun arr(a: Collection<*>) {
    startArr(); a.forEach { any(it) }; endArr()
  }

  /**
   * Order matters here: strings are caught before collections and maps, and null and Unit both
   * write null. Any other type is written as its toString text, and IJsonisable gets getOldApi(),
   * which is null by default.
   */
  fun any(d: Any?) {
    when (d) {
      null,
      Unit        -> nuLL()
      is CharSequence -> str(d)
      is IJsonisable  -> d.writeJson(getOldApi())
      is Collection<*> -> arr(d)
      is Array<*>     -> arr(d as Array<Any>)
      is Map<*, *>  -> obj(d)
      is Number       -> num(d)
      is Boolean      -> bool(d)
      else            -> str("$d")
    }
  }

  fun getOldApi(): IJsonSerializer? = null
}
