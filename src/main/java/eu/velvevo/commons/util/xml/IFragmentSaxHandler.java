package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Handler SAX prenant en charge un fragment d'un document, puis rendant la main à son parent.
 */
public interface IFragmentSaxHandler extends ContentHandler
{

  /**
   * Reader on which this handler receives its events.
   */
  XMLReader getXMLReader();

  /** Prend en charge tout le document lu par pReader. */
  void initSaxHandlerForRoot(XMLReader pReader);

  /** Prend en charge l'élément courant, qui lui est transmis, et son contenu. */
  void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  /** Prend en charge les enfants de l'élément courant. */
  void initSaxHandlerForChildren(XMLReader pReader);

  /**
   * Context the handler may adapt through getAdapted, which returns null when no adaptation
   * exists.
   */
  IAdaptable getContext();

  IFragmentSaxHandler setContext(IAdaptable pContext);
}
