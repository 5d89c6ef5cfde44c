package eu.velvevo.commons.stream.bytes;

/**
 * Flux d'octets de longueur connue, relisible.
 */
public interface IBlob extends IByteStream {

  long getLength();

  String getContentType();
}
