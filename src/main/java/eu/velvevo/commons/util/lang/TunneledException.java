package eu.velvevo.commons.util.lang;

/**
 * Transporte une exception vérifiée à travers des appels qui n'en déclarent pas.
 */
public class TunneledException extends RuntimeException
{

  /**
   * Protected: other code obtains instances through wrap rather than building one.
   */
  protected TunneledException(Throwable pCause)
  {
    super(pCause);
  }

  /**
   * @return pException telle quelle si elle est non vérifiée, sinon enveloppée.
   */
  public static RuntimeException wrap(Throwable pException)
  {
    // Unchecked exceptions pass as they are, so only checked ones are ever wrapped here.
    if(pException instanceof RuntimeException) return (RuntimeException) pException;
    return new TunneledException(pException);
  }

  /**
   * @return l'exception enveloppée, sinon pException.
   */
  public static Throwable unwrap(Throwable pException)
  {
    // A TunneledException without a cause is returned itself, never null.
    if(pException instanceof TunneledException && pException.getCause() != null) return pException.getCause();
    return pException;
  }
}
