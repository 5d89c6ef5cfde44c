package eu.velvevo.commons.util.xml

/**
 * Liste des namespaces xmlsecurity gérés par ces librairies
 */
public object NS {
  /**
   * These namespaces are also the prefixes of the identifiers in Algorithms.
   */
  public const val DS: String = "http://www.w3.org/2000/09/xmldsig#"
  public const val DS_MORE: String = "http://www.w3.org/2001/04/xmldsig-more#"
  public const val XENC: String = "http://www.w3.org/2001/04/xmlenc#"
  public const val XENC11: String = "http://www.w3.org/2009/xmlenc11#"
}
