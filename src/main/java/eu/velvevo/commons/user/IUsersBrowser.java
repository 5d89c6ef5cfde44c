package eu.velvevo.commons.user;

import eu.velvevo.commons.util.collector.IDatasCollector;

import java.text.Collator;
import java.util.Iterator;
import java.util.regex.Pattern;

public interface IUsersBrowser {

  /**
   * Built once from the JVM default locale, so account ordering can differ between servers running
   * with different locales.
   */
  Collator ACCOUNTS_COMPARATOR = Collator.getInstance();

  /**
   * Each "Not" constant accepts exactly the users its counterpart rejects. For example,
   * NotEnabledPermanent keeps every user for which UserUtils.isPermanentEnabled is false.
   */
  enum EUserDisabledFilters {enabled, enabledPermanent, NotEnabledPermanent, enabledTemporary, NotEnabledTemporary,
      disabled, disabledPermanent, NotDisabledPermanent, disabledTemporary, NotDisabledTemporary
  };

  /**
   * Retourne un itérateur qui liste l'ensemble des utilisateurs utilisables.
   *
   * @return Un {@link Iterator<IUser>}, considéré comme l'absence d'utilisateur s'il contient le {@link IUser user} anonyme en premier et uniquement lui
   *         (ce user n'est en aucun cas utilisable !)
   */
  Iterator<IUser> listAllUsers();

  /**
   * Retourne le nombre de users utilisables.
   *
   * @return le nombre de users utilisables (sans le user anonyme).
   */
  int countAllUsers();

  /**
   * pHidden is a Boolean so that null can mean no filtering on hidden users, as for
   * listUsersStartWith.
   */
  Iterator<IUser> listUsers(IUser.EUserType pUserType, String[] pGroups, boolean pFlatten, Boolean pHidden);

  /**
   * Takes the same filters as listUsers.
   */
  int countUsers(IUser.EUserType pUserType, String[] pGroups, boolean pFlatten, Boolean pHidden);

  /**
   * Retourne un itérateur qui liste l'ensemble des utilisateurs utilisables commençant par le préfixe donné
   *
   * @param pPrefix : préfixe des comptes utilisateurs à chercher (si vide, retourne listAllUsers)
   * @param pUserType Type d'utilisateur à chercher (optionnel)
   * @param pGroups : si non null, on cherche uniquement parmi les utilisateurs appartenant aux groupes donnés (optionnel)
   * @param pFlatten : si vrai, on considère récursivement un utilisateur comme membre d'un groupe dont il est membre (comme pour isInGroup)
   * @param pHidden : Filtrage sur les utilisateurs cachés. Si null : ne considère pas le filtre (si juste appartenance aux groupes donnés).
   * @param pExcludedGroups : si non null, on cherche uniquement parmi les utilisateurs n'appartenant pas à ces groupes
   * @param pFlattenExcluded : si vrai, on considère récursivement un utilisateur comme membre d'un groupe dont il est membre
   * @param pDisabled : Filtre sur l'état disabled
   * @return Un {@link Iterator<IUser>}, considéré comme l'absence d'utilisateur s'il contient le {@link IUser user} anonyme en premier et uniquement lui
   *         (ce user n'est en aucun cas utilisable !)
   */
  Iterator<IUser> listUsersStartWith(String pPrefix, IUser.EUserType pUserType, String[] pGroups, boolean pFlatten, Boolean pHidden, String[] pExcludedGroups, boolean pFlattenExcluded,
      EUserDisabledFilters pDisabled);

  /**
   * Retourne un itérateur qui liste l'ensemble des utilisateurs utilisables commençant par le préfixe donné
   *
   * @param pPattern : préfixe des comptes utilisateurs à chercher (si vide, retourne listAllUsers)
   * @param pUserType Type d'utilisateur à chercher (optionnel)
   * @param pGroups : si non null, on cherche uniquement parmi les utilisateurs appartenant aux groupes donnés (optionnel)
   * @param pFlatten : si vrai, on considère récursivement un utilisateur comme membre d'un groupe dont il est membre (comme pour isInGroup)
   * @param pCollector : collector pour récup & filtrer les propriétés des users
   * @param pHidden : Filtrage sur les utilisateurs cachés. Si null : ne considère pas le filtre (si juste appartenance aux groupes donnés).
   * @param pExcludedGroups
   * @param pFlattenExcluded
   * @param pDisabled : Filtre sur l'état disabled

   * @return Un {@link Iterator<IUser>}, considéré comme l'absence d'utilisateur s'il contient le {@link IUser user} anonyme en premier et uniquement lui
   *         (ce user n'est en aucun cas utilisable !)
   */
  Iterator<IUser> listFilteredUsers(Pattern pPattern, IUser.EUserType pUserType, String[] pGroups, boolean pFlatten, IDatasCollector pCollector, Boolean pHidden, String[] pExcludedGroups,
      boolean pFlattenExcluded, EUserDisabledFilters pDisabled);

  /**
   * A null filter accepts every user. "enabled" and "disabled" read isDisabled directly, while the
   * other cases go through UserUtils.
   */
  static boolean doFilter_disabled(IUser pUser, EUserDisabledFilters pDisabled) {
    if (pDisabled != null) {
      switch (pDisabled) {
        case enabled:
          if (pUser.isDisabled()) return false;
          break;
        case enabledPermanent:
          if (!UserUtils.isPermanentEnabled(pUser)) return false;
          break;
        case NotEnabledPermanent:
          if (UserUtils.isPermanentEnabled(pUser)) return false;
          break;
        case enabledTemporary:
          if (!UserUtils.isTemporaryEnabled(pUser)) return false;
          break;
        case NotEnabledTemporary:
          if (UserUtils.isTemporaryEnabled(pUser)) return false;
          break;
        case disabled:
          if (!pUser.isDisabled()) return false;
          break;
        case disabledPermanent:
          if (!UserUtils.isPermanentDisabled(pUser)) return false;
          break;
        case NotDisabledPermanent:
          if (UserUtils.isPermanentDisabled(pUser)) return false;
          break;
        case disabledTemporary:
          if (!UserUtils.isTemporaryDisabled(pUser)) return false;
          break;
        case NotDisabledTemporary:
          if (UserUtils.isTemporaryDisabled(pUser)) return false;
          break;
      }
    }
    // Reached when no filter is given or when the filter did not reject the user. The switch has
    // no default, so a constant added to EUserDisabledFilters without a case would accept every
    // user.
    return true;
  }
}
