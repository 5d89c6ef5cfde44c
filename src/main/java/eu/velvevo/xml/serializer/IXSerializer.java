package eu.velvevo.xml.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

/** Interface permettant la sérialisation XML ou HTML.
 * 
 *
 */
public interface IXSerializer
{

  /**
   * Method names accepted for XSL output, compared by value; these are the method strings a
   * serialization may be configured with.
   */
  static final String XSLMETHOD_xml       = "xml";
  static final String XSLMETHOD_html      = "html";
  static final String XSLMETHOD_xhtml     = "xhtml";
  static final String XSLMETHOD_xhtmlpoly = "xhtmlpoly";
  static final String XSLMETHOD_text      = "text";
  static final String XSLMETHOD_js        = "js";
  static final String XSLMETHOD_json      = "json";

  /** Retourne le format de la sérialisation. */
  public XOutputFormat getOutputFormat();
  /** Change le format de la sérialisation. */
  public void setOutputFormat(XOutputFormat pNewFormat);
  
  /** Définit les propriétes de la sérialisation. 
   * @throws UnsupportedOperationException si la propriété n'est pas supportée.
   */
  public void setOutputProps(Properties pOutputProps);

  /** Définit la destination en OutputStream. Reset la destination Writer.
   * A définir avant de serialisé.
   */
  public void setOutputByteStream(OutputStream pOutput);
  /** Retourne destination OutputStream si elle existe, null sinon. */
  public OutputStream getOutputByteStream();

  /** Définit la destination en Writer. Reset la destination OutputStream.
   * A définir avant de serialisé.
   */
  public void setOutputCharStream(Writer pWriter);
  /** Réurn la destination Writer si elle existe, null sinon. */
  public Writer getOutputCharStream();

  /** Retourne un ISerializerHandler pour cette séarialisation. A n'utilisée qu'une seule fois.
   * Il ne faut pas utiliser ISerializerHandler.setOutputByteStream(), ni ISerializerHandler.setOutputCharStream(),
   * setOutputByteStream() et setOutputCharStream() doivent auparavent été utilisée pour définir la sorie.
   * @throws IllegalStateException si une sérilisation est déjà préparée.
   * @throws IOException 
   */
  public ISerializerHandler asContentHandler() throws IOException;
  
  /** Force la sérialisation en mode IDOMSerializer. 
   *  Il ne faut pas appeller setOutputByteStream() ou setOutputCharStream().
   *  A n'utilisée qu'une seule fois.
   * @return null si impossible (en mode ContentHandler).
   * @throws IllegalStateException si une sérialisation est déjà préparée.
   * @throws IOException 
   */
  public IDOMSerializer asDOMSerializer() throws IOException;
  
  /** Réinitialise le sérialiseur dans la config initiale du xSerializer avec prise en compte du output bytes ou chars. 
   * @return false si ne peut être réutilisée, true sinon.
   */
  boolean reset();

}
