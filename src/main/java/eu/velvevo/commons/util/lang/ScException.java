package eu.velvevo.commons.util.lang;

/**
 * Exception non vérifiée de base des traitements.
 */
public class ScException extends RuntimeException
{

  /**
   * Unchecked, so it crosses callbacks whose signatures declare no exceptions.
   */
  public ScException()
  {
  }

  public ScException(String pMessage)
  {
    super(pMessage);
  }
}
