/*
 * Presents a window of another character sequence as a CharSequence of its own, reading through to
 * the underlying sequence by offset instead of copying. reset points it at a sequence and a range,
 * while setStart and setSegment move the window over the same sequence, so one instance can be
 * reused for many slices.
 */
package com.velvevo.s.fw.utils;

/**
 * Segment [fStart, fStart+fLength[ d'une séquence de caractères, sans copie.
 */
public class CharSeqSegment implements CharSequence
{

  protected CharSequence fSubCharSeq;

  protected int fStart;

  protected int fLength;

  /**
   * Pointe le segment [pStart, pEnd[ de pSubCharSeq.
   */
  public void reset(CharSequence pSubCharSeq, int pStart, int pEnd)
  {
    fSubCharSeq = pSubCharSeq;
    fStart = pStart;
    // A length is stored rather than an end: reset(s, 3, 7) gives fStart 3 and fLength 4.
    fLength = pEnd - pStart;
  }

  public int getStart()
  {
    return fStart;
  }

  public void setStart(int pStart)
  {
    fStart = pStart;
  }

  public void setSegment(int pStart, int pLength)
  {
    fStart = pStart;
    fLength = pLength;
  }

  public CharSequence getSubCharSequence()
  {
    return fSubCharSeq;
  }

  @Override
  public int length()
  {
    return fLength;
  }

  @Override
  public char charAt(int pIndex)
  {
    // Indexes are checked against the segment's length, not the underlying sequence, so index 4 of
    // a 4-character segment throws.
    if(pIndex < 0 || pIndex >= fLength) throw new IndexOutOfBoundsException(pIndex);
    return fSubCharSeq.charAt(fStart + pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd)
  {
    // Bounds are relative to the segment start and are passed through unchecked.
    return fSubCharSeq.subSequence(fStart + pStart, fStart + pEnd);
  }

  @Override
  public String toString()
  {
    // Before any reset, the segment prints as an empty string.
    if(fSubCharSeq == null) return "";
    return fSubCharSeq.subSequence(fStart, fStart + fLength).toString();
  }
}
