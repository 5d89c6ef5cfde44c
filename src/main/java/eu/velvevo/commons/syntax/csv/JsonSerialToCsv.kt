/*
 * Turns JSON serial calls into CSV cells. At top level each scalar goes straight to the
 * CsvSerializer, and keys are dropped. Each top-level array or object is written through a fresh
 * JsonSerial, and its out text becomes one string cell. jsonVal holds that serializer while it is
 * open, and every call is forwarded to it first. jsonValDepth counts its open startArr/startObj
 * levels.
 */
package eu.velvevo.commons.syntax.csv

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.JsonSerial

open class JsonSerialToCsv(val csv: CsvSerializer = CsvSerializer()) : IJsonSerial {
  protected var jsonVal: JsonSerial? = null
  protected var jsonValDepth = 0

  /** Keys are kept only inside a nested value; at top level each value is a cell. */
  override fun k(k: CharSequence): IJsonSerial {
    jsonVal?.k(k)
    return this
  }

  override fun str(str: CharSequence?) { jsonVal?.str(str) ?: csv.valString(str) }

  override fun str(body: Appendable.() -> Unit) {
    jsonVal?.apply { str(body) } ?: csv.valString(StringBuilder().apply(body))
  }

  /**
   * At top level, true and false become the numeric cells 1 and 0.
   */
  override fun bool(b: Boolean) { jsonVal?.bool(b) ?: csv.valNum(if (b) 1 else 0) }
  override fun nuLL() { jsonVal?.nuLL() ?: csv.valNull() }
  override fun num(n: Number) { jsonVal?.num(n) ?: csv.valNum(n) }

  override fun arr(body: (IJsonSerial.() -> Unit)?) {
    // The closure form opens and closes its own nesting, so the cell is written and the state
    // reset in one call.
    jsonVal?.apply { arr(body) } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; arr(body); csv.valString(out.toString()) }.run { jsonVal = null; jsonValDepth = 0 }
  }

  override fun arr(a: Collection<*>) {
    jsonVal?.apply { arr(a) } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; arr(a); csv.valString(out.toString()) }.run { jsonVal = null; jsonValDepth = 0 }
  }

  override fun obj(body: (IJsonSerial.() -> Unit)?) {
    jsonVal?.apply { obj(body) } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; obj(body); csv.valString(out.toString()) }.run { jsonVal = null; jsonValDepth = 0 }
  }

  override fun obj(m: Map<*, *>) {
    jsonVal?.apply { obj(m) } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; obj(m); csv.valString(out.toString()) }.run { jsonVal = null; jsonValDepth = 0 }
  }

  override fun startArr() {
    // Only the outermost start creates the JsonSerial. Inner starts just deepen the count.
    jsonVal?.let { it.startArr(); jsonValDepth++ } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; startArr() }
  }

  override fun endArr() {
    // An end with no open nesting is ignored. Example: startArr, startObj, endObj, endArr moves
    // the depth 1, 2, 1, 0, and only the last end writes the cell.
    if (jsonValDepth > 0) {
      jsonValDepth--
      jsonVal?.endArr()
      if (jsonValDepth == 0) jsonVal?.run { csv.valString(out.toString()) }.run { jsonVal = null }
    }
  }

  override fun startObj() {
    jsonVal?.let { it.startObj(); jsonValDepth++ } ?: JsonSerial().apply { jsonVal = this; jsonValDepth = 1; startObj() }
  }

  override fun endObj() {
    if (jsonValDepth > 0) {
      jsonValDepth--
      jsonVal?.endObj()
      if (jsonValDepth == 0) jsonVal?.run { csv.valString(out.toString()) }.run { jsonVal = null }
    }
  }

}
