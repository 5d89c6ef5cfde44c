package com.velvevo.s.fw.util.xml;

import java.io.IOException;

/**
 * Échappement des textes et des valeurs d'attributs XML.
 */
public class HEncodingXml
{

  /**
   * Écrit le texte en échappant &amp; &lt; &gt;.
   */
  public static void hWriteTextValue(Appendable pOut, char[] pChars, int pStart, int pLength) throws IOException
  {
    // '>' is escaped too, so "]]>" never appears in text. Quotes are copied unchanged, so this
    // output must not be used inside an attribute value.
    for(int i = pStart, vEnd = pStart + pLength; i < vEnd; i++) {
      char vChar = pChars[i];
      switch(vChar) {
      case '&': pOut.append("&amp;"); break;
      case '<': pOut.append("&lt;"); break;
      case '>': pOut.append("&gt;"); break;
      default: pOut.append(vChar);
      }
    }
  }

  /**
   * Écrit la valeur d'attribut en échappant &amp; &lt; &quot;, tabulation, CR et LF.
   */
  public static void hWriteAttributValue(StringBuilder pOut, String pValue)
  {
    // Only the double quote is escaped, so the value must sit between double quotes. Tab, CR and
    // LF become character references so that XML attribute normalization does not turn them into
    // spaces.
    for(int i = 0; i < pValue.length(); i++) {
      char vChar = pValue.charAt(i);
      switch(vChar) {
      case '&': pOut.append("&amp;"); break;
      case '<': pOut.append("&lt;"); break;
      case '"': pOut.append("&quot;"); break;
      case '\t': pOut.append("&#9;"); break;
      case '\r': pOut.append("&#13;"); break;
      case '\n': pOut.append("&#10;"); break;
      default: pOut.append(vChar);
      }
    }
  }
}
