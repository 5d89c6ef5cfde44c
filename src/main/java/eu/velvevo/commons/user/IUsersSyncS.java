package eu.velvevo.commons.user;

import java.util.Iterator;

public interface IUsersSyncS {
  class UserSyncData {
    public boolean hasMore;
    /**
     * With a null pCursor, only a cursor is requested, so users may be left unset.
     */
    public String prevCursor, nextCursor;
    public Iterator<IUser> users;
  }

  /**
   * Retourne les users modifiés depuis une date linkée au cursor.
   * Cette classe n'est appelée que si le cursor est null OU que le cursor correspond à un interval de date.
   * Uniquement les utilisables sont retournés (pas les users sys)
   *
   * @param pCursor Cursor de la requête précédente. Null => le client demande le cursor (et non les users) !
   */
  UserSyncData syncUsers(String pCursor);
}
