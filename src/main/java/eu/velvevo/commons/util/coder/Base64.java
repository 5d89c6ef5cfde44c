package eu.velvevo.commons.util.coder;

import java.nio.charset.StandardCharsets;

/**
 * Encodage et décodage Base64, sans retour à la ligne.
 */
public class Base64
{

  /** Alphabet standard (RFC 1521), complété par '='. */
  public static final char[] MAP_RFC1521 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public static String encode(byte[] pBytes)
  {
    // Standard alphabet with '=' padding and no line breaks.
    return java.util.Base64.getEncoder().encodeToString(pBytes);
  }

  /**
   * Ajoute à pSb l'encodage de pLength octets de pBytes à partir de pOffset, selon l'alphabet pMap.
   */
  public static void encode(StringBuilder pSb, byte[] pBytes, int pOffset, int pLength, char[] pMap)
  {
    int vEnd = pOffset + pLength;
    // Three bytes become four characters. A short last group is padded with '=' whatever pMap is.
    // For example, the single byte 0x4D gives indexes 19 and 16, which is "TQ==" with MAP_RFC1521.
    for(int i = pOffset; i < vEnd; i += 3) {
      int vRemain = vEnd - i;
      int vBits = (pBytes[i] & 0xFF) << 16;
      if(vRemain > 1) vBits |= (pBytes[i + 1] & 0xFF) << 8;
      if(vRemain > 2) vBits |= pBytes[i + 2] & 0xFF;
      pSb.append(pMap[vBits >>> 18 & 63]).append(pMap[vBits >>> 12 & 63]);
      pSb.append(vRemain > 1 ? pMap[vBits >>> 6 & 63] : '=');
      pSb.append(vRemain > 2 ? pMap[vBits & 63] : '=');
    }
  }

  /**
   * Décode pText ; les retours à la ligne et espaces sont ignorés.
   */
  public static byte[] decodeToBytes(String pText)
  {
    // The MIME decoder skips characters outside the alphabet, such as line breaks.
    return java.util.Base64.getMimeDecoder().decode(pText.getBytes(StandardCharsets.US_ASCII));
  }
}
