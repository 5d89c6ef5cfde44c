/*
 * Builds an in-memory tree of HashMap, ArrayList, String, Number, Boolean and null values from
 * JSON parse callbacks. A stack of open containers keeps the innermost one last. Each value is
 * stored into that container: under the current key for a map, or appended for a collection.
 * Objects and arrays are also pushed, and their end callback pops them. With an empty stack the
 * first value becomes the root, and the reset overloads can seed the stack with a caller's list or
 * map so that parsed values land inside it.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JsonStandardHandler implements IJsonHandler {

  /**
   * Key for the next value put into a map; it is not cleared after use, so it stays until the next
   * setKey or reset.
   */
  protected String            fKey;
  protected ArrayList<Object> fStackContainer = new ArrayList<Object>();
  protected Object            fRoot;

  public Object getRoot() {
    return fRoot;
  }

  public void reset() {
    fKey = null;
    fRoot = null;
    fStackContainer.clear();
  }

  public void reset(Collection pArrayContainer) {
    fKey = null;
    fRoot = pArrayContainer;
    fStackContainer.clear();
    fStackContainer.add(pArrayContainer);
  }

  /**
   * pKey is the entry that the first parsed value is stored under in the given map.
   */
  public void reset(Map<String, Object> pObjectContainer, String pKey) {
    fKey = pKey;
    fRoot = pObjectContainer;
    fStackContainer.clear();
    fStackContainer.add(pObjectContainer);
  }

  @Override
  public void startObject() {
    setValueInContainer(new HashMap<String, Object>(), true);
  }

  @Override
  public void endObject() {
    // Pops the innermost container; a call on an empty stack throws IndexOutOfBoundsException.
    fStackContainer.remove(fStackContainer.size() - 1);
  }

  @Override
  public void startArray() {
    setValueInContainer(new ArrayList<Object>(), true);
  }

  @Override
  public void endArray() {
    fStackContainer.remove(fStackContainer.size() - 1);
  }

  @Override
  public void setKey(@NotNull CharSequence pKey) {
    fKey = pKey.toString();
  }

  @Override
  public void setString(@NotNull CharSequence pValue) {
    setValueInContainer(pValue.toString(), false);
  }

  @Override
  public void setNumber(double pValue) {
    setValueInContainer(getNumber(pValue), false);
  }

  @Override
  public void setBoolean(boolean pValue) {
    setValueInContainer(pValue, false);
  }

  @Override
  public void setNull() {
    setValueInContainer(null, false);
  }

  protected Object setValueInContainer(Object pObj, boolean pAddInStack) {
    int vSize = fStackContainer.size();
    if (vSize > 0) {
      Object vContainer = fStackContainer.get(vSize - 1);
      if (vContainer instanceof Map) {
        // A map on top needs a key from setKey or reset before any value.
        if (fKey == null)
          throw new ScException("JsonReader : key not inited");
        ((Map)vContainer).put(fKey, pObj);
      }
      else if (vContainer instanceof Collection) {
        ((Collection)vContainer).add(pObj);
      }
      else {
        throw new ScException("Json Container not allowed: " + vContainer);
      }
      if (pAddInStack)
        fStackContainer.add(pObj);
    }
    else {
      // The first value is pushed and becomes the root even when it is a scalar.
      fStackContainer.add(pObj);
      fRoot = pObj;
    }
    return pObj;
  }

  /**
   * Exposes the handler through the JsonHandlerBase callbacks: each x-prefixed callback and setKey
   * is forwarded to fSub, which holds all parse state.
   */
  public static class FragmentJsonStandardHandler extends JsonHandlerBase {
    protected JsonStandardHandler fSub = new JsonStandardHandler();

    public Object getRoot() {
      return fSub.getRoot();
    }

    public void reset() {
      fSub.reset();
    }

    public void reset(Collection pArrayContainer) {
      fSub.reset(pArrayContainer);
    }

    public void reset(Map<String, Object> pObjectContainer, String pKey) {
      fSub.reset(pObjectContainer, pKey);
    }

    @Override
    protected void xStartObject() {
      fSub.startObject();
    }

    @Override
    protected void xEndObject() {
      fSub.endObject();
    }

    @Override
    protected void xStartArray() {
      fSub.startArray();
    }

    @Override
    protected void xEndArray() {
      fSub.endArray();
    }

    @Override
    public void setKey(@NotNull CharSequence pKey) {
      fSub.setKey(pKey);
    }

    @Override
    protected void xSetString(@NotNull CharSequence pValue) {
      fSub.setString(pValue);
    }

    @Override
    protected void xSetNumber(double pValue) {
      fSub.setNumber(pValue);
    }

    @Override
    protected void xSetBoolean(boolean pValue) {
      fSub.setBoolean(pValue);
    }

    @Override
    protected void xSetNull() {
      fSub.setNull();
    }
  }

  /**
   * Picks the narrowest exact boxed type: 3.0 gives Integer 3; 3e10 casts to int as 2147483647,
   * which differs, but to long as 30000000000, so it becomes Long; 2.5 and NaN fail both tests and
   * stay Double; -0.0 compares equal to 0 and becomes Integer 0.
   */
  public static Number getNumber(double pValue) {
    int vInt = (int)pValue;
    if (vInt == pValue)
      return Integer.valueOf(vInt);
    long vLong = (long)pValue;
    if (vLong == pValue)
      return Long.valueOf(vLong);
    return Double.valueOf(pValue);
  }

}
