/*
 * A CharSequence view over a slice of a char array, with no copy. subSequence shares the same
 * array with shifted bounds, so later writes to the array show through every view. equals compares
 * contents with any CharSequence, and hashCode uses String's 31-based formula, so equal text gives
 * equal hashes.
 */
package eu.velvevo.commons.util.lang;

public class CharSeq implements CharSequence
{
  protected char[] fChars;
  protected int fStart;
  protected int fLength;

  public CharSeq(char[] pArray, int pStart, int pLength)
  {
    fChars = pArray;
    fStart = pStart;
    fLength = pLength;
  }

  @Override
  public int length()
  {
    return fLength;
  }

  @Override
  public char charAt(int pIndex)
  {
    return fChars[fStart + pIndex];
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd)
  {
    assert pStart >= 0;
    assert pEnd >= pStart && pEnd <= fLength;
    return new CharSeq(fChars, fStart + pStart, pEnd - pStart);
  }

  @Override
  public String toString()
  {
    return new String(fChars, fStart, fLength);
  }

  @Override
  public boolean equals(Object pObj)
  {
    if(pObj instanceof CharSequence) {
      CharSequence vO = (CharSequence)pObj;
      int vLen = length();
      if(vO.length() != vLen) return false;
      if(vO.getClass() == String.class) {
        return ((String)vO).contentEquals(this);
      }
      for(int i = 0; i < vLen; i++) {
        if(vO.charAt(i) != charAt(i)) return false;
      }
      return true;
    }
    return false;
  }

  /** The same as the String of the same chars, in step with equals. */
  @Override
  public int hashCode()
  {
    int vHash = 0;
    // For ab: 31 × 97 + 98 = 3105, the same as "ab".hashCode().
    for(int i = 0; i < fLength; i++) vHash = 31 * vHash + charAt(i);
    return vHash;
  }
}
