package eu.velvevo.commons.util.lang;

public class ClassLoading
{

  /**
   * Charge dynamiquement une classe
   *
   * @param pName
   *          nom totalement qualifié de la classe à charger
   * @return la classe chargée dynamiquement ; lève une exception si la classe n'a pas pu être chargée
   */
  public static Class<?> forName(String pName)
  {
    // The context loader is tried first so classes visible only to the calling thread's loader are
    // found; its failure is silently ignored.
    ClassLoader vCl = Thread.currentThread().getContextClassLoader();
    if(vCl != null) {
      try {
        return Class.forName(pName, true, vCl);
      }
      catch(Exception ignoreMe) {
      }
    }
    // Si rien trouvé avec contextual class loader
    // on passe on simple
    try {
      // Fallback uses this class's own loader; only this failure is propagated.
      return Class.forName(pName);
    }
    catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Retourne le classloader scénari.
   *
   * @return le classloader scénari
   */
  public static ClassLoader getScenariClassLoader()
  {
    return ClassLoading.class.getClassLoader();
  }
}
