package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Flux d'octets.
 */
public interface IByteStream {

  /**
   * Retourne un InputStream sur le contenu.
   * @param pCloseWhenInputStreamIsClosed si vrai, la fermeture de l'InputStream ferme aussi ce stream
   */
  InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  void writeIn(OutputStream pOut) throws Exception;

  /** Retourne le contenu comme IBlob. */
  IBlob transformAsBlob() throws Exception;

  /** Ferme le stream et libère les resources qui lui sont attachées. */
  void closeStream();
}
