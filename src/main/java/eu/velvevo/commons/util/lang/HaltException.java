package eu.velvevo.commons.util.lang;

/**
 * Exception utilisée pour arrêter un traitement.
 *
 */
public class HaltException extends ScException
{

  /**
   * Instance statique à utiliser à la place d'une exception normale.
   * fillInStackTrace y est surchargé pour ne pas calculer de pile d'appels.
   */
  public static final HaltException SINGLETON = new HaltException();

  /**
   * No stack trace is captured, making the shared SINGLETON cheap to throw; its trace is therefore
   * empty.
   */
  @Override
  public Throwable fillInStackTrace()
  {
    return this;
  }
}
