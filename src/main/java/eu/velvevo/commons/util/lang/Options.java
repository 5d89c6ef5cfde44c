/*
 * Options are flat arrays of alternating key and value; these helpers look values up, read them as
 * booleans, and convert maps, collections and arrays to or from that form.
 */
package eu.velvevo.commons.util.lang;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Options
{
  /**
   * Retourne la valeur de l'option pOptions[p] tq pOptions[p-1] = pKey
   *
   * @param pOptions tableau de paires clé, valeur
   * @param pKey clé recherchée
   * @return la valeur associée ou null
   */
  public static <RET> RET get(Object[] pOptions, String pKey)
  {
    if(pOptions == null) return null;
    // Steps by two over the keys at even indexes and returns the first match, so an earlier
    // duplicate hides a later one; every key slot must be non-null.
    for(int i = 0, l = pOptions.length; i < l; i += 2) {
      if(pOptions[i].equals(pKey)) return (RET)pOptions[i + 1];
    }
    return null;
  }

  public static boolean isTrue(Object[] pOptions, String pKey)
  {
    Object vRes = get(pOptions, pKey);
    if(vRes == null) return false;
    if(Boolean.TRUE.equals(vRes)) return true;
    // Anything whose text is exactly true counts, so the String "true" passes but "TRUE" does not.
    return "true".equals(vRes.toString());
  }

  public static boolean isTrue(Object pValue) {
    if(pValue == null) return false;
    if(Boolean.TRUE.equals(pValue)) return true;
    return "true".equals(pValue.toString());
  }

  public static boolean isFalse(Object[] pOptions, String pKey)
  {
    Object vRes = get(pOptions, pKey);
    // A missing option is neither true nor false: both isTrue and isFalse return false for it.
    if(vRes == null) return false;
    if(Boolean.FALSE.equals(vRes)) return true;
    return "false".equals(vRes.toString());
  }

  public static boolean isFalse(Object pValue) {
    if(pValue == null) return false;
    if(Boolean.FALSE.equals(pValue)) return true;
    return "false".equals(pValue.toString());
  }

  public static boolean isEqualsOrNull(Object pValue1, Object pValue2)
  {
    if(pValue1 == pValue2) return true;
    if(pValue1 == null || pValue2 == null) return false;
    return pValue1.equals(pValue2);
  }

  public static Object[] mapToOptions(Map<?, ?> pMap)
  {
    if(pMap == null) return null;
    Object[] vResult = new Object[pMap.size() * 2];
    int vOffset = 0;
    for(Map.Entry<?, ?> vEntry : pMap.entrySet()) {
      // Keys become their toString text so that get can match them against String keys.
      vResult[vOffset++] = vEntry.getKey().toString();
      vResult[vOffset++] = vEntry.getValue();
    }
    return vResult;
  }

  public static Object[] objectToOptions(Object pOptions)
  {
    if(pOptions == null) return null;
    else if(pOptions instanceof Map) {
      return mapToOptions((Map)pOptions);
    }
    else if(pOptions instanceof Collection) {
      // The collection's elements are copied in order and read as key, value pairs.
      return ((Collection)pOptions).toArray(new Object[((Collection)pOptions).size()]);
    }
    else if(pOptions.getClass().isArray()) {
      return (Object[])pOptions;
    }
    return null;
  }

  public static Map<String, Object> toMap(Object... pOptions)
  {
    // Dimensionne correctement la HashMap
    Map<String, Object> vMap = new HashMap<>(pOptions.length);
    int i = 0;
    while(i < pOptions.length) {
      // Java evaluates the arguments left to right, so the key and value come from i and i + 1,
      // and a later duplicate key overwrites an earlier one.
      vMap.put((String)pOptions[i++], pOptions[i++]);
    }
    return vMap;
  }
}
