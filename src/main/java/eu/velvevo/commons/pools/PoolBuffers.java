package eu.velvevo.commons.pools;

/**
 * Fournit les tampons de travail. Chaque demande alloue un nouveau tampon : la libération ne fait rien.
 */
public class PoolBuffers
{

  /**
   * Nothing is reused: every call returns a new object, and the free methods have no effect.
   */
  public static StringBuilder popStringBuilder()
  {
    return new StringBuilder();
  }

  /**
   * @return le contenu de pSb, qui est libéré.
   */
  public static String getStringAndFreeStringBuilder(StringBuilder pSb)
  {
    return pSb.toString();
  }

  /**
   * Always 65536 bytes, zero-filled.
   */
  public static byte[] popBytes64k()
  {
    return new byte[65536];
  }

  public static void freeBytes(byte[] pBytes)
  {
  }

  public static char[] popChars64k()
  {
    return new char[65536];
  }

  public static void freeChars(char[] pChars)
  {
  }
}
