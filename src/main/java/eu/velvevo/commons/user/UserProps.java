/*
 * Canonical user property keys, plus a collector that fills values for a fixed, ordered list of
 * keys. Keys are interned on entry, so each name maps to one String instance in lookups and
 * comparisons.
 */
package eu.velvevo.commons.user;

import java.util.LinkedHashMap;
import java.util.Map;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Clés des propriétés des utilisateurs.
 */
public class UserProps
{

  /**
   * @return l'instance canonique de la clé pKey, comparable avec ==.
   */
  public static String declareUserPropKey(String pKey)
  {
    return pKey.intern();
  }

  /**
   * @return un collecteur des propriétés pKeys, dans cet ordre.
   */
  public static IDatasCollector newUserPropsCollector(String... pKeys)
  {
    return new UserPropsCollector(pKeys);
  }

  protected static class UserPropsCollector implements IDatasCollector
  {

    protected final String[] fKeys;

    protected final Map<String, Object> fDatas = new LinkedHashMap<>();

    protected int fCursor;

    protected UserPropsCollector(String[] pKeys)
    {
      fKeys = new String[pKeys.length];
      // An interned copy of the keys is kept instead of the caller's array.
      for(int i = 0; i < pKeys.length; i++) fKeys[i] = declareUserPropKey(pKeys[i]);
    }

    @Override
    public void startIterate()
    {
      fCursor = 0;
    }

    @Override
    public String nextDataKey()
    {
      // Each call advances the cursor; after the last key it returns null until startIterate is
      // called.
      return fCursor < fKeys.length ? fKeys[fCursor++] : null;
    }

    @Override
    public String nextUnfilledDataKey()
    {
      while(fCursor < fKeys.length) {
        String vKey = fKeys[fCursor++];
        // containsKey checks presence, not value, so a key set to null counts as filled and is
        // skipped.
        if(!fDatas.containsKey(vKey)) return vKey;
      }
      return null;
    }

    @Override
    public Object getData(String pKey)
    {
      return fDatas.get(pKey);
    }

    @Override
    public void setData(String pKey, Object pValue)
    {
      // Keys outside fKeys are stored as well, but iteration never returns them.
      fDatas.put(declareUserPropKey(pKey), pValue);
    }
  }
}
