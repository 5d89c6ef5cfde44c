package eu.velvevo.commons.stream.chars;

/**
 * Flux de caractères de longueur connue, relisible.
 */
public interface IClob extends ICharStream, CharSequence {

  String getContentType();
}
