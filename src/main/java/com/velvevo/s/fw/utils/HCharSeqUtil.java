package com.velvevo.s.fw.utils;

public class HCharSeqUtil
{

  /**
   * @return true si les deux séquences ont les mêmes caractères (ou sont toutes deux null).
   */
  public static boolean equals(CharSequence pSeq1, CharSequence pSeq2)
  {
    if(pSeq1 == null || pSeq2 == null) return pSeq1 == pSeq2;
    // Compares char by char, so a String and a StringBuilder holding the same text are equal.
    return CharSequence.compare(pSeq1, pSeq2) == 0;
  }

  /**
   * @return l'index de la dernière occurrence de pChar à pFrom ou avant, -1 si aucune.
   */
  public static int lastIndexOf(CharSequence pSeq, char pChar, int pFrom)
  {
    // A pFrom past the end is clamped to the last index. A negative pFrom gives -1.
    for(int i = Math.min(pFrom, pSeq.length() - 1); i >= 0; i--) {
      if(pSeq.charAt(i) == pChar) return i;
    }
    return -1;
  }
}
