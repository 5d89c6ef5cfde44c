package eu.velvevo.commons.util.collections;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Comparateur d'uris relatives : ordre spécifique pour les caractères ASCII (voir ASCIIORDER), ordre des valeurs UTF8 / code points pour les
 * autres caractères.
 * <p>
 * Les caractères non ASCII sont classés après les caractères ASCII.
 */
public class UriTreeComparator implements Comparator<CharSequence> {

  public static final UriTreeComparator SINGLETON = new UriTreeComparator();
  public static final UriTreeUtf8Comparator SINGLETON_UTF8 = new UriTreeUtf8Comparator();

  public static class UriTreeUtf8Comparator implements Comparator<ByteBuffer> {

    @Override
    public int compare(ByteBuffer pBuffer1, ByteBuffer pBuffer2) {
      // Positions are saved and restored, so comparing leaves both buffers as they were given.
      final int vMark1 = pBuffer1.position();
      final int vMark2 = pBuffer2.position();
      int vResult = 0;
      while (pBuffer1.hasRemaining() && pBuffer2.hasRemaining()) {
        int b1 = pBuffer1.get() & 0xFF;
        int b2 = pBuffer2.get() & 0xFF;
        if (b1 == b2) {
          continue;
        }
        // Other bytes are compared raw: UTF-8 byte order matches code point order, and any byte
        // with the high bit set is above every ASCII byte, so non-ASCII characters come after
        // ASCII ones.
        if (b1 < 0x7F && b2 < 0x7F) {
          // Deux octets ASCII (hors DEL, classé comme dans la forme char)
          vResult = ASCIIORDER[b1] - ASCIIORDER[b2];
        } else {
          // UTF8
          vResult = b1 - b2;
        }
        break;
      }
      if (vResult == 0) {
        // When one buffer is a prefix of the other, the shorter one sorts first.
        vResult = pBuffer1.remaining() - pBuffer2.remaining();
      }
      pBuffer1.position(vMark1);
      pBuffer2.position(vMark2);
      return vResult;
    }
  }

  /**
   * Comparaison.
   * 
   * @param pSeq1
   *          Premier element.
   * @param pSeq2
   *          Second element
   *
   * @return Negative si seq1 est plus petit (lexicographique) que seq2, 0 s'ils sont égaux, et positif sinon.
   * @throws NullPointerException
   *           Si un des elements est null.
   */
  @Override
  public int compare(CharSequence pSeq1, CharSequence pSeq2) {
    final int len1 = pSeq1.length();
    final int len2 = pSeq2.length();
    int index = 0;
    final int minLength = Math.min(len1, len2);
    char char1, char2;
    while (index < minLength) {
      char1 = pSeq1.charAt(index);
      char2 = pSeq2.charAt(index);
      if (char1 == char2) {
        index++;
        continue;
      }
      if (char1 < '\u007F') {
        // ASCII : ordre de tri spécifique
        if (char2 < '\u007F') {
          return ASCIIORDER[char1] - ASCIIORDER[char2];
        } else {
          return -1; // char1 ASCII avant char2 non ASCII
        }
      }
      // char1 non ASCII
      if (Character.isHighSurrogate(char1)) {
        if (Character.isHighSurrogate(char2)) {
          return char1 - char2;
        } else {
          return 1; // un surrogate se classe après les autres caractères
        }
      }
      if (Character.isHighSurrogate(char2)) {
        return -1; // char1 avant un surrogate
      }
      return char1 - char2;
    }
    // A prefix sorts before the longer sequence.
    return len1 - len2;
  }

  /**
   * Tableau indicé par le code ASCII des caractères. Donne l'ordre de comparaison.
   */
  public static final byte[] ASCIIORDER = new byte[] { //
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, //
      34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 33, 32, //
      61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 48, 49, 50, 51, 52, 53, 54, 71, //
      73, 75, 77, 79, 81, 83, 85, 87, 89, 91, 93, 95, 97, 99, 101, 103, 105, 107, 109, 111, 113, 115, 117, 119, 121, //
      55, 56, 57, 58, 59, 60, 72, //
      74, 76, 78, 80, 82, 84, 86, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 122, // majuscules et minuscules entrelacées : A, a, B, b...
      123, 124, 125, 126, // { | } ~
  };

}
