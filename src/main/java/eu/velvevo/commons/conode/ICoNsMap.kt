package eu.velvevo.commons.conode

/**
 * Contrare d'un scope de namespace (xs:element ou xs:atribute)
 * [get] donne le nsuri du nspx demande
 */
interface ICoNsMap {
  /**
   * Returns the namespace URI for the requested prefix, or null if unknown.
   */
  fun get(key: String): String?

  val shared: Boolean
}
