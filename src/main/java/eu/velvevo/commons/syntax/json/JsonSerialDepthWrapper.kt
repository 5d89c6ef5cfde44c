/*
 * Forwards every call to sub and tracks depth, the number of open containers. Depth is increased
 * after a start hook and decreased before an end hook, so inside either hook depth is that of the
 * enclosing level. Subclasses override the underscore hooks, while the counting wrappers stay
 * final.
 */
package eu.velvevo.commons.syntax.json

/**
 * Wrap any IJsonSerial and count its nesting depth
 */
abstract class JsonSerialDepthWrapper(val sub: IJsonSerial): IJsonSerial {

  var depth = 0

  final override fun startObj() { startObj_(); depth++ }
  protected open fun startObj_() { sub.startObj() }

  final override fun endObj() { depth--; endObj_() }
  protected open fun endObj_() { sub.endObj() }

  final override fun startArr() { startArr_(); depth++ }
  protected open fun startArr_() { sub.startArr() }

  final override fun endArr() { depth--; endArr_() }
  protected open fun endArr_() { sub.endArr() }

  override fun str(str: CharSequence?) { sub.str(str) }
  override fun str(body: (Appendable) -> Unit) { sub.str(body) }

  override fun bool(b: Boolean) { sub.bool(b) }

  override fun nuLL() { sub.nuLL() }

  override fun num(n: Number) { sub.num(n) }

  override fun k(k: CharSequence): IJsonSerial { sub.k(k); return this }

  override fun reset() { sub.reset() }

  override fun getOldApi(): IJsonSerializer? { return sub.getOldApi() }

}
