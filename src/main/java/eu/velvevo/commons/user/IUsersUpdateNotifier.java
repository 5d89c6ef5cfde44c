package eu.velvevo.commons.user;

import java.util.Collection;

/**
 * Utilisé pour notifier des listeners que la liste des utilisateurs est modifiée.
 *
 */
public interface IUsersUpdateNotifier {

  void addUserListener(IUserListener pUserListener);

  void removeUserListener(IUserListener pUserListener);

  /**
   * Has a single abstract method, so a lambda or method reference can be registered.
   */
  @FunctionalInterface
  interface IUserListener {
    /**
     * Appelé lors de la création/suppression/modification d'un user référencé par le {@link IUserMgr}.
     * @param pAccounts La liste des comptes concernés.
     * @param pUserMgr Le UserMgr qui a procédé à la mise à jour.
     */
    void onUsersChanged(Collection<String> pAccounts, IUserMgr pUserMgr);
  }

}
