package eu.velvevo.commons.security;

/**
 * Ajuste les rôles de l'utilisateur courant.
 */
public interface IRolesCurrentUser
{

  /** Met à jour pSetToUpdate avec les rôles de l'utilisateur. */
  void overrideRoles(RolesSet pSetToUpdate);
}
