package eu.velvevo.commons.user;

/**
 * Recherche d'un utilisateur par son surnom.
 */
public interface IUsersSearchByNick {

  /**
   * @param pOrAccount true pour chercher aussi parmi les comptes.
   * @return l'utilisateur trouvé, null sinon.
   */
  IUser getUserByNick(String pNick, boolean pOrAccount);
}
