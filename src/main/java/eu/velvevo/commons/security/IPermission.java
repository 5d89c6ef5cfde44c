package eu.velvevo.commons.security;

/**
 * Permission, placée dans un arbre : une permission hérite de l'accès configuré pour ses parents.
 */
public interface IPermission
{

  String getName();

  /** @return la permission parente, null pour une racine. */
  IPermission getParent();

  /** @return les bits de droits système exigés, 0 si aucun. */
  int getSystemRights();
}
