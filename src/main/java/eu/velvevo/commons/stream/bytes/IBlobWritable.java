package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * IBlob modifiable.
 */
public interface IBlobWritable extends IBlob {

  /** Vide le contenu. */
  void truncate();

  /**
   * @param pConcat false pour vider le contenu avant d'écrire.
   */
  OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered);

  void writeFrom(InputStream pInput, boolean pConcat);

  void writeFrom(IBlob pBlob, boolean pConcat);

  void setContentType(String pContentType);
}
