package eu.velvevo.commons.syntax.json

/**
 * Writes JSON step by step: each call writes one token and returns this writer.
 */
interface IJsonSerializer {
  /**
   * Each call returns the serializer, so calls chain:
   * startObject().key("a").valNumber(1).endObject().
   */
  fun startObject(): IJsonSerializer
  fun endObject(): IJsonSerializer
  fun startArray(): IJsonSerializer
  fun endArray(): IJsonSerializer
  fun key(pKey: CharSequence): IJsonSerializer

  /** Writes any value: string, number, boolean, null, array, collection, map or IJsonisable. */
  fun `val`(pObject: Any?): IJsonSerializer

  /** Writes the text of pValue as a string, "" for null. */
  fun valString(pValue: Any?): IJsonSerializer
  fun valStringOrNull(pValue: Any?): IJsonSerializer

  /** A string written in fragments: start, any number of pushes, end. */
  fun valStringStart(): IJsonSerializer
  fun valStringPush(pFragment: CharSequence?): IJsonSerializer
  fun valStringEnd(): IJsonSerializer

  fun valNull(): IJsonSerializer
  fun valBoolean(pBoolean: Boolean): IJsonSerializer
  fun valNumber(pInt: Int): IJsonSerializer
  fun valNumber(pLong: Long): IJsonSerializer
  fun valNumber(pDouble: Double): IJsonSerializer
  fun valNumber(pNumber: Number): IJsonSerializer
  fun valArray(pArray: Array<Any>): IJsonSerializer
  fun valArray(pArray: Collection<*>): IJsonSerializer
  fun valObject(pObject: Map<*, *>): IJsonSerializer

  /** Declares a value that the caller wrote itself through getAppendable(). */
  fun valWrittenExternally(): IJsonSerializer

  fun getAppendable(): Appendable?

  /** When true, non-ASCII characters are written as \uXXXX. */
  var isRestrictASCIIChars: Boolean
}
