package eu.velvevo.commons.conode

/**
 * Implementing [ICoNsMap]
 *
 * @param shared set to true if the map is shared.
 */
class CoNsMap(override val shared: Boolean) : HashMap<String, String>(), ICoNsMap {
  /**
   * Falls back to the fixed xml and xmlns namespaces only when the map has no entry, so an
   * explicit mapping overrides them.
   */
  override operator fun get(key: String): String? {
    // first get
    val value = super.get(key)
    return if (value != null) value else getDefaultXmlNs(key)
  }

  override fun getOrDefault(key: String, defaultValue: String): String {
    // first get
    val value = super.get(key)
    // Order is map entry, then reserved prefix, then the caller's default.
    return value ?: getDefaultXmlNs(key) ?: defaultValue
  }

  fun getDefaultXmlNs(key: String): String? {
    if ("xml" == key) return "http://www.w3.org/XML/1998/namespace"
    else if ("xmlns" == key) return "http://www.w3.org/2000/xmlns/"
    return null
  }

  /**
   * Puts the given prefix/namespace pairs, listed alternately.
   */
  fun initMap(vararg kv: String): CoNsMap {
    val len = kv.size
    var i = 0
    while (i < len) {
      // Pairs are read two at a time; an odd count throws on the missing value, e.g. ("a","x","b")
      // fails at index 3.
      put(kv[i++], kv[i++])
    }
    return this
  }
}
