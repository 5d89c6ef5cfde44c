package eu.velvevo.commons.user;

/**
 * Utilisateur associé au thread courant.
 */
public class ThreadUser {

  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<>();

  /** @return l'utilisateur du thread courant, null si aucun. */
  public static IUser getUser() {
    return sUser.get();
  }

  /** Associe pUser (null pour aucun) au thread courant. */
  public static void setUser(IUser pUser) {
    // The value stays on the thread until it is replaced, so a reused thread keeps its last user
    // unless it is set again.
    sUser.set(pUser);
  }
}
