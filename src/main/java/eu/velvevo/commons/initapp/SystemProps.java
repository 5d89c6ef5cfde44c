package eu.velvevo.commons.initapp;

/**
 * Propriétés de l'application : les propriétés système de la JVM.
 */
public class SystemProps
{

  public static String getProperty(String pKey)
  {
    // Returns null when the property is not set.
    return System.getProperty(pKey);
  }
}
