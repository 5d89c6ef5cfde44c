package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

import org.jetbrains.annotations.Nullable;

/**
 * An abstraction point for all informations' needs about user management, especially the needs about the {@link IUser} object.
 *
 */
public interface IUserMgr extends IAdaptable {

  /**
   * Method used by internal mechanism in Scenari applications such as authentication mechanism for instance.
   * The implementation of this method MUST NOT cache the user object because the returned object is able to contain sensible datas.
   *
   * @param pUserAccount The account of the user whose we want the user object. Case insensitive !
   *
   * @return An {@link IUser} instance, or null if the account is not associated to an user object.
   */
  @Nullable
  IUser getUser(String pUserAccount);

  /**
   * Method used by internal mechanism in Scenari applications such as some visitors policies for instance.
   * The implementation of this method SHOULD cache the anonymous user object because the datas of this user cannot be sensible at all.
   *
   * @return The anonymous user object which represents a user unknow of the system.
   */
  @Nullable
  IUser getAnonymousUser();
}
