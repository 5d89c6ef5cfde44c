/*
 * A security exception whose message names the denied permission and the roles.
 */
package eu.velvevo.commons.security;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Permission refusée aux rôles donnés.
 */
public class ScSecurityError extends ScException
{

  public ScSecurityError(IPermission pPerm, RolesSet pRoles)
  {
    // A null permission is shown as "null", and the roles are printed through the set's toString.
    super("Permission '" + (pPerm != null ? pPerm.getName() : null) + "' denied for roles : " + pRoles);
  }
}
