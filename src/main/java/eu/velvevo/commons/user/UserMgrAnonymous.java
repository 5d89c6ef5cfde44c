/*
 * Acts as both the user manager and the only user it knows. Lookups succeed just for its own
 * account, the anonymous user is itself, and password and auth-stamp checks return null without
 * inspecting their input. Granted roles are those passed to setRoles, empty until then.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Gestionnaire qui retourne toujours le même utilisateur.
 */
public class UserMgrAnonymous extends UserAbstract implements IUserMgr, IUserRolable {
  
  protected String fAccount;
  protected boolean fIsSuperAdmin;
  protected List<String> fRoles;
  protected String fAppCtxt;
    
  public UserMgrAnonymous(String pAccount, boolean pIsSuperAdmin) {
    this(pAccount, pIsSuperAdmin, null);
  }
  
  public UserMgrAnonymous(String pAccount, boolean pIsSuperAdmin, String pAppCtx) {
    fAccount = pAccount;
    fIsSuperAdmin = pIsSuperAdmin;
    fAppCtxt = pAppCtx;
    fRoles = Collections.EMPTY_LIST;
  }
  
  /**
   * Both role interfaces resolve to this object, so fillUserProps receives role data from it.
   */
  @Override
  public <T> T getAdapted(Class<T>pInterface) {
    if(pInterface == IUserRolable.class) {
      return (T) this;
    } else if(pInterface == IRolesCurrentUser.class) {
      return (T) this;
    } else {
      return super.getAdapted(pInterface);
    }
  }
  
  @Override
  public Object getExtendedProperty(String pKey) {
    // Compares by reference: only the PROP_appCtx constant returns the application context given
    // at construction.
    if(pKey == PROP_appCtx) return fAppCtxt;
    return super.getExtendedProperty(pKey);
  }
  
  /**
   * pAccount must not be null; any other account gives null.
   */
  @Override
  public IUser getUser(String pAccount) {
    if(pAccount.equals(fAccount)) return this;
    return null;
  }
  
  @Override
  public IUser getAnonymousUser() {
    return this;
  }
  
  @Override
  public String getAccount() {
    return fAccount;
  }
  
  @Override
  public boolean isAnonymous() {
    return true;
  }
  
  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }
  
  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object ... pOptions) {
    return null;
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    return null;
  }

  @Override
  public Collection<String> getGrantedRoles() {
    return fRoles;
  }
  
  @Override
  public Collection<String> getRefusedRoles() {
    return Collections.EMPTY_LIST;
  }
  
  /**
   * Adds the granted roles to the given set; refused roles stay empty.
   */
  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    pSetToUpdate.addAll(fRoles);
  }
  
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    if(pKey == PROP_password) return EPropertyStatus.notManaged;
    return super.getPropertyStatus(pKey);
  }
  
  /**
   * Replaces the roles with a fixed-size list backed by the argument array, and returns this for
   * chaining.
   */
  public UserMgrAnonymous setRoles(String ... pRoles) {
    fRoles = Arrays.asList(pRoles);
    return this;
  }
}
