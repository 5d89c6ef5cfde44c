/*
 * Percent-decoding gathers each run of %XX bytes and decodes the run as a whole in the given
 * charset, so a character encoded over several escapes is rebuilt in one piece.
 */
package com.velvevo.s.fw.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class HUrl
{

  /**
   * Décode les séquences %XX de pUri entre pStart et pEnd, dans le charset pCharset ; '+' est gardé.
   */
  public static String decodeURI(String pUri, int pStart, int pEnd, String pCharset) throws UnsupportedEncodingException
  {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    StringBuilder vSb = new StringBuilder(pEnd - pStart);
    for(int i = pStart; i < pEnd; i++) {
      char vChar = pUri.charAt(i);
      // Both hex digits must lie before pEnd; otherwise the '%' is copied as is.
      if(vChar == '%' && i + 2 < pEnd) {
        vBytes.write(Integer.parseInt(pUri.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        // Pending bytes are flushed before each literal character: in UTF-8, "%C3%A9x" gives one
        // accented character followed by x.
        if(vBytes.size() > 0) {
          vSb.append(vBytes.toString(pCharset));
          vBytes.reset();
        }
        vSb.append(vChar);
      }
    }
    // Flushes the bytes of a trailing escape run.
    if(vBytes.size() > 0) vSb.append(vBytes.toString(pCharset));
    return vSb.toString();
  }
}
