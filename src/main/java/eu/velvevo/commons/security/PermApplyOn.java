package eu.velvevo.commons.security;

/**
 * Type d'objet auquel s'applique une permission.
 */
public class PermApplyOn
{

  /**
   * No equals is defined, so instances compare by identity.
   */
  protected final String fName;

  public PermApplyOn(String pName)
  {
    fName = pName;
  }

  @Override
  public String toString()
  {
    return fName;
  }
}
