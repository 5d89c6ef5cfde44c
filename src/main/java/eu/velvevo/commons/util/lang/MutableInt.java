package eu.velvevo.commons.util.lang;

/**
 * Entier modifiable, pour retourner une position.
 */
public class MutableInt
{

  /**
   * Public field, so callers can read the position without a getter.
   */
  public int fValue;

  public MutableInt()
  {
  }

  public void setValue(int pValue)
  {
    fValue = pValue;
  }
}
