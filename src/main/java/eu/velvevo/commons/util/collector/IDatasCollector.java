package eu.velvevo.commons.util.collector;

/**
 * Collecte les valeurs d'une liste ordonnée de clés.
 * Une clé mise à null compte comme remplie ; null termine une itération.
 */
public interface IDatasCollector
{

  /** Reprend l'itération au début des clés. */
  void startIterate();

  /** @return la clé suivante, null à la fin. */
  String nextDataKey();

  /** @return la clé suivante non encore remplie, null à la fin. */
  String nextUnfilledDataKey();

  Object getData(String pKey);

  void setData(String pKey, Object pValue);
}
