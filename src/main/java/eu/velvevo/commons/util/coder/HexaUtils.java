package eu.velvevo.commons.util.coder;

import java.io.IOException;

public class HexaUtils
{

  private static final char[] HEXA = "0123456789ABCDEF".toCharArray();

  /**
   * @return la valeur des 4 chiffres hexadécimaux ; NumberFormatException si l'un n'en est pas un.
   */
  public static int decodeHexa(char pC1, char pC2, char pC3, char pC4)
  {
    // decodeHexa('0', '0', '4', '1') gives 0x41 = 65. Lowercase digits are accepted.
    return digit(pC1) << 12 | digit(pC2) << 8 | digit(pC3) << 4 | digit(pC4);
  }

  /**
   * Écrit pChar en 4 chiffres hexadécimaux.
   */
  public static void encodeHexa4Chars(char pChar, Appendable pAppendable) throws IOException
  {
    // Output is uppercase: 'A' is written as "0041".
    pAppendable.append(HEXA[pChar >>> 12 & 15]).append(HEXA[pChar >>> 8 & 15]).append(HEXA[pChar >>> 4 & 15]).append(HEXA[pChar & 15]);
  }

  private static int digit(char pC)
  {
    int vDigit = Character.digit(pC, 16);
    if(vDigit < 0) throw new NumberFormatException("Not an hexadecimal digit: " + pC);
    return vDigit;
  }
}
