package eu.velvevo.commons.user;

import java.util.List;

/**
 * Peut-être associé à des groupes.
 */
public interface IUserGroupable {

  /** Pour autoriser tous les groupes pour notifier tous les users**/
  String GROUP_ALL = "*";

  /**
   * Liste de noms de groupes.
   */
  String PROP_groups = UserProps.declareUserPropKey("groups");
  /**
   * Key for the groups returned by getFlattenedGroups, which also include the groups that contain
   * the user's groups.
   */
  String PROP_flattenedGroups = UserProps.declareUserPropKey("flattenedGroups");

  /**
   * A plain string, not declared through UserProps like the group keys above.
   */
  String PROP_CreateGroupIfNone = "CreateGroupIfNone";

  /**
   * Retourne la liste des groupes auxquels appartient cet utilisateur.
   * @return La liste des groupes dont il est membre, ou une liste vide.
   * Jamais <b>null</b>. Ne contient pas le nom du groupe interne de l'utilisateur (retourné par {@link IUser#getGroupName()}).
   */
  List<String> getGroups();

  /**
   * Retourne la liste des groupes auxquels appartient cet utilisateur, aplatie au sens où un utilisateur dans un groupe défini comme sous-groupe d'un autre apparaît aussi dans ce dernier groupe.
   * Ainsi, <code>isInGroup("B", false)</code> retourne <b>false</b>, alors que <code>isInGroup("B", true)</code> retourne <b>true</b> si {@code "A/B"} est un sous-groupe du groupe {@code "B"}.
   *
   * @return La liste des groupes dont le user est membre, ou une liste vide.
   *         Jamais <b>null</b>. Ne contient pas le nom du groupe interne du user (retourné par {@link IUser#getGroupName()}).
   */
  String[] getFlattenedGroups();

  /**
   * With pFlatten true, membership is tested against the flattened groups. With false, only the
   * direct groups count.
   */
  boolean isInGroup(String pGroupName, boolean pFlatten);

}
