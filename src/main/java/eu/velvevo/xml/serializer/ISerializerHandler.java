package eu.velvevo.xml.serializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * ContentHandler d'un sérialiseur, recevant aussi textes et commentaires en CharSequence.
 */
public interface ISerializerHandler extends ContentHandler
{

  /**
   * Takes a CharSequence, unlike ContentHandler.characters, which needs a char array with offset
   * and length.
   */
  void characters(CharSequence pChars) throws SAXException;

  void comment(CharSequence pComment) throws SAXException;
}
