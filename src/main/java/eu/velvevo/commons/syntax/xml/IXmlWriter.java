package eu.velvevo.commons.syntax.xml;

/**
 * Écriture XML en flux : balise ouvrante en deux temps (nom puis attributs), texte et balise fermante.
 */
public interface IXmlWriter
{

  /** Commence une balise ouvrante, suivie de ses attributs. */
  void writeStartTag(String pName) throws Exception;

  /**
   * Valid only between writeStartTag and writeEndOpenTag or writeEndEmptyTag.
   */
  void writeAttribute(String pName, String pValue) throws Exception;

  /** Termine la balise ouvrante commencée par writeStartTag. */
  void writeEndOpenTag() throws Exception;

  /** Termine la balise commencée par writeStartTag en élément vide. */
  void writeEndEmptyTag() throws Exception;

  /** Écrit une balise ouvrante sans attribut. */
  void writeOpenTag(String pName) throws Exception;

  void writeText(String pText) throws Exception;

  void writeCloseTag(String pName) throws Exception;
}
