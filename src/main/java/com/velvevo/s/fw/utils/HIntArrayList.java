/*
 * A growable list of primitive ints backed by an array that doubles when full. Removal shifts
 * later values left, and clear only resets the size.
 */
package com.velvevo.s.fw.utils;

import java.util.Arrays;

/**
 * Liste d'entiers primitifs.
 */
public class HIntArrayList
{

  protected int[] fValues;

  protected int fSize;

  public HIntArrayList(int pCapacity)
  {
    // The capacity is at least 1, so doubling never stays at 0.
    fValues = new int[Math.max(pCapacity, 1)];
  }

  public void clear()
  {
    fSize = 0;
  }

  public int size()
  {
    return fSize;
  }

  public void addInt(int pValue)
  {
    // When the array is full, its capacity doubles, for example from 4 to 8.
    if(fSize == fValues.length) fValues = Arrays.copyOf(fValues, fSize * 2);
    fValues[fSize++] = pValue;
  }

  public int getInt(int pIndex)
  {
    if(pIndex >= fSize) throw new IndexOutOfBoundsException(pIndex);
    return fValues[pIndex];
  }

  /**
   * @return la valeur enlevée.
   */
  public int removeInt(int pIndex)
  {
    int vValue = getInt(pIndex);
    // getInt has already rejected pIndex >= fSize, so this copy moves the fSize - pIndex - 1 later
    // values down by one.
    System.arraycopy(fValues, pIndex + 1, fValues, pIndex, fSize - pIndex - 1);
    fSize--;
    return vValue;
  }
}
