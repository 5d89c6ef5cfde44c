/*
 * Generates random strings over fixed alphabets that the static initializer builds from the ranges
 * 0-9, A-Z and a-z. BASE62 holds all three ranges, BASE52 the capitals and lower case, BASE36 the
 * digits and lower case, and BASE26 the lower case only. Each append method draws one random int
 * per chunk of at most five characters and reads those characters off as digits in the alphabet's
 * base. randomBase62 wraps the base-62 variant in a new builder.
 */
package eu.velvevo.commons.util.coder;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {

  public static char[] BASE26 = new char[26];
  public static char[] BASE36 = new char[36];
  public static char[] BASE52 = new char[52];
  public static char[] BASE62 = new char[10 + 26 + 26];
  static {
    int vOffset62 = 0;
    int vOffset52 = 0;
    int vOffset36 = 0;
    int vOffset26 = 0;

    // Chiffres base36 et base62
    for (int i = 0; i <= 9; i++) {
      BASE62[vOffset62++] = BASE36[vOffset36++] = (char) ('0' + i);
    }

    // Capitals bases 52 et base62
    for (int i = 0; i < 26; i++) {
      BASE62[vOffset62++] = BASE52[vOffset52++] = (char) ('A' + i);
    }

    // Lower case et bases 26, 36, 52 et base62
    for (int i = 0; i < 26; i++) {
      BASE62[vOffset62++] = BASE52[vOffset52++] = BASE36[vOffset36++] = BASE26[vOffset26++] = (char) ('a' + i);
    }
  }

  /**
   * Five characters fit in one draw because 62^5 = 916,132,832 stays below Integer.MAX_VALUE,
   * while 62^6 does not. A count of 12 therefore recurses twice for five characters each and
   * finishes with 2. Digits come out least significant first: a draw of 125 gives BASE62[125 % 62
   * = 1], then BASE62[2], then '0' for each remaining character. Zero or negative counts append
   * nothing.
   */
  public static StringBuilder appendRandomBase62(StringBuilder pSb, int pCountChars) {
    while (pCountChars > 5) {
      appendRandomBase62(pSb, 5);
      pCountChars -= 5;
    }
    int vBase = BASE62.length;
    int vR = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
    for (int i = 0; i < pCountChars; i++) {
      pSb.append(BASE62[vR % vBase]);
      vR = vR / vBase;
    }
    return pSb;
  }

  public static String randomBase62(int pCountChars) {
    return appendRandomBase62(new StringBuilder(pCountChars), pCountChars).toString();
  }

  /**
   * Same chunking as the base-62 variant, over capitals and lower case.
   */
  public static StringBuilder appendRandomBase52(StringBuilder pSb, int pCountChars) {
    while (pCountChars > 5) {
      appendRandomBase52(pSb, 5);
      pCountChars -= 5;
    }
    int vBase = BASE52.length;
    int vR = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
    for (int i = 0; i < pCountChars; i++) {
      pSb.append(BASE52[vR % vBase]);
      vR = vR / vBase;
    }
    return pSb;
  }

  /**
   * Same chunking, over digits and lower case.
   */
  public static StringBuilder appendRandomBase36(StringBuilder pSb, int pCountChars) {
    while (pCountChars > 5) {
      appendRandomBase36(pSb, 5);
      pCountChars -= 5;
    }
    int vBase = BASE36.length;
    int vR = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
    for (int i = 0; i < pCountChars; i++) {
      pSb.append(BASE36[vR % vBase]);
      vR = vR / vBase;
    }
    return pSb;
  }

  /**
   * Same chunking, over lower-case letters only.
   */
  public static StringBuilder appendRandomBase26(StringBuilder pSb, int pCountChars) {
    while (pCountChars > 5) {
      appendRandomBase26(pSb, 5);
      pCountChars -= 5;
    }
    int vBase = BASE26.length;
    int vR = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
    for (int i = 0; i < pCountChars; i++) {
      pSb.append(BASE26[vR % vBase]);
      vR = vR / vBase;
    }
    return pSb;
  }
}
