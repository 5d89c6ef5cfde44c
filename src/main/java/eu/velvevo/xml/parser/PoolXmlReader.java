/*
 * Hands out SAX XMLReader instances through one shared singleton; each call builds a new JAXP
 * parser, so readers are not kept or reused here.
 */
package eu.velvevo.xml.parser;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

import eu.velvevo.commons.log.LogMgr;

/**
 * Fournit les XMLReader (JAXP). Chaque demande en crée un nouveau.
 */
public class PoolXmlReader
{

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  public static PoolXmlReader singleton()
  {
    return sSingleton;
  }

  public XMLReader popXmlReader(boolean pNamespaceAware)
  {
    try {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(pNamespaceAware);
      return vFactory.newSAXParser().getXMLReader();
    }
    catch(Exception e) {
      // Any factory or parser failure goes through LogMgr.wrapMessage with a message, and the
      // unchecked exception it returns is thrown.
      throw LogMgr.wrapMessage(e, "XML reader creation failed");
    }
  }
}
