/*
 * Keeps entries behind a volatile reference to an immutable array-backed list that is replaced
 * whole on each change. The synchronized writers build a new array and then publish it, so readers
 * of asFrozenList take no lock and get a snapshot that later writes leave untouched. A null field
 * stands for the empty bag.
 */
package eu.velvevo.commons.util.collections;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public class SecuredBag<E> {

  protected static class FrozenList<E> extends AbstractList<E> implements RandomAccess {
    protected final E[] fArray;

    /**
     * Creates a list holding array (NOT a copy!)
     */
    protected FrozenList(E[] pArray) {
      if (pArray == null) {
        throw new NullPointerException();
      }
      fArray = pArray;
    }

    @Override
    public int size() {
      return fArray.length;
    }

    @Override
    public Object[] toArray() {
      return fArray.clone();
    }

    @Override
    public <T> T[] toArray(T[] a) {
      int size = size();
      if (a.length < size) {
        // A too-short array is replaced by a new one of the same component type; for example,
        // String[0] with three entries gives a new String[3].
        a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
      }
      System.arraycopy(fArray, 0, a, 0, size);
      // As Collection.toArray requires, the slot just past the last element is set to null when
      // the given array is longer.
      if (a.length > size) {
        a[size] = null;
      }
      return a;
    }

    @Override
    public E get(int pIndex) {
      return fArray[pIndex];
    }

    @Override
    public int indexOf(Object pObject) {
      if (pObject == null) {
        for (int i = 0; i < fArray.length; i++) {
          if (fArray[i] == null) {
            return i;
          }
        }
      } else {
        for (int i = 0; i < fArray.length; i++) {
          if (pObject.equals(fArray[i])) {
            return i;
          }
        }
      }
      return -1;
    }

    @Override
    public boolean contains(Object pObject) {
      return indexOf(pObject) != -1;
    }
  }

  protected volatile FrozenList<E> fEntries = null;

  public synchronized void add(E pEntry) {
    FrozenList<E> vOldEntries = fEntries;
    Object[] vNewArray;
    if (vOldEntries != null) {
      int vOldLen = vOldEntries.size();
      vNewArray = new Object[vOldLen + 1];
      System.arraycopy(vOldEntries.fArray, 0, vNewArray, 0, vOldLen);
      vNewArray[vOldLen] = pEntry;
    } else {
      vNewArray = new Object[1];
      vNewArray[0] = pEntry;
    }
    // Publishing a new list instead of changing the old one lets readers keep iterating the
    // snapshot they already hold.
    fEntries = new FrozenList<>((E[]) vNewArray);
  }

  public synchronized boolean addOnce(E pEntry) {
    FrozenList<E> vOldEntries = fEntries;
    if (vOldEntries != null) for (E vObject : vOldEntries) {
      if (vObject.equals(pEntry)) {
        return false;
      }
    }
    // Calling add here re-enters the monitor already held, which Java's reentrant locking allows.
    add(pEntry);
    return true;
  }

  public synchronized boolean remove(E pEntry) {
    FrozenList<E> vOldEntries = fEntries;
    if (vOldEntries == null) {
      return false;
    }
    Object[] vOldArray = vOldEntries.fArray;
    // Only the first entry equal to pEntry is removed, since the method returns as soon as it
    // finds one.
    for (int i = 0; i < vOldArray.length; ++i) {
      if (vOldArray[i].equals(pEntry)) {
        int vNewLen = vOldArray.length - 1;
        Object[] vNewArray = new Object[vNewLen];
        // Removing index 1 from three entries copies element 0, then element 2 into slot 1; the
        // guards skip zero-length copies.
        if (i > 0) {
          System.arraycopy(vOldArray, 0, vNewArray, 0, i);
        }
        if (i < vNewLen) {
          System.arraycopy(vOldArray, i + 1, vNewArray, i, vNewLen - i);
        }
        fEntries = new FrozenList<>((E[]) vNewArray);
        return true;
      }
    }
    return false;
  }

  public synchronized List<E> removeAll() {
    List<E> vEntries = fEntries;
    // The old snapshot is returned to the caller, and the bag goes back to empty.
    fEntries = null;
    return vEntries != null ? vEntries : Collections.<E> emptyList();
  }

  public List<E> asFrozenList() {
    List<E> vEntries = fEntries;
    return vEntries != null ? vEntries : Collections.<E> emptyList();
  }
}
