package eu.velvevo.commons.stream.chars;

import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

public interface ICharStream {

  /**
   * Retourne un Reader sur le contenu.
   * @param pCloseWhenInputStreamIsClosed si vrai, la fermeture du Reader ferme aussi ce stream
   */
  Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception;
  void writeIn(Writer pOut) throws Exception;
  void writeIn(Appendable pOut) throws Exception;
  /**
   * Sends the content to the handler as characters events.
   */
  void writeToSaxHandler(ContentHandler pContentHandler) throws Exception;
  /**
   * Returns the content as an IClob; WriterClob returns itself.
   */
  IClob transformAsClob() throws Exception;

  /**
   * Ferme le stream et libère les resources qui lui sont attachés
   */
  void closeStream();

}
