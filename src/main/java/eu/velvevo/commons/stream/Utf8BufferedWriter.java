/*
 * A buffered writer that encodes characters as UTF-8 onto the given stream. Bytes reach the stream
 * only when the buffer fills, or on flush or close.
 */
package eu.velvevo.commons.stream;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writer bufferisé encodant en UTF-8.
 */
public class Utf8BufferedWriter extends BufferedWriter
{

  public Utf8BufferedWriter(OutputStream pOutput)
  {
    super(new OutputStreamWriter(pOutput, StandardCharsets.UTF_8));
  }
}
