/*
 * Describes users carrying granted, refused and inherited role names, and declares once the
 * property keys for them.
 */
package eu.velvevo.commons.user;

import java.util.Collection;
import java.util.Collections;

import eu.velvevo.commons.security.IRolesCurrentUser;

/**
 * Utilisateur portant des rôles.
 */
public interface IUserRolable extends IRolesCurrentUser {

  /**
   * The keys are interned through declareUserPropKey, so they can be compared with ==.
   */
  String PROP_grantedRoles = UserProps.declareUserPropKey("grantedRoles");
  String PROP_refusedRoles = UserProps.declareUserPropKey("refusedRoles");
  String PROP_inheritedRoles = UserProps.declareUserPropKey("inheritedRoles");

  Collection<String> getGrantedRoles();

  Collection<String> getRefusedRoles();

  /** Rôles hérités (des groupes par exemple), aucun par défaut. */
  default Collection<String> getInheritedRoles() {
    return Collections.emptyList();
  }
}
