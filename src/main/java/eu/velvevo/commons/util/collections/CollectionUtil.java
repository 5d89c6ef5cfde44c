package eu.velvevo.commons.util.collections;

import java.util.List;

public class CollectionUtil
{

  /**
   * Ajoute à pSb les éléments de pList séparés par pSeparator, puis pEnd.
   */
  public static StringBuilder join(List<String> pList, StringBuilder pSb, String pSeparator, String pEnd)
  {
    // The list [a, b] with ", " and "." gives "a, b.". An empty list appends only pEnd.
    for(int i = 0; i < pList.size(); i++) {
      if(i > 0) pSb.append(pSeparator);
      pSb.append(pList.get(i));
    }
    return pSb.append(pEnd);
  }
}
