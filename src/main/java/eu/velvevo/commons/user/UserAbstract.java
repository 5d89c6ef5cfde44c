/*
 * Serves as a base for user objects whose identity is their account: equality, hashing, ordering,
 * toString and getName all go through getAccount, which subclasses supply. Optional profile
 * getters default to null or false. Property listing and JSON output delegate to UserUtils.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.List;

public abstract class UserAbstract implements IUser {
  
  /**
   * A past password of the user: its stored digest and the date it was set.
   */
  public static interface IPwdHisto { // Info sur un password ancien de l'utilisateur
    public byte[] getDigestPwd();
    public long getPwdDt();
  }
  public static final String PROP_digestPwd = UserProps.declareUserPropKey("digestPwd");
  
  /**
   * Plain keys, not registered through UserProps.declareUserPropKey like their neighbours.
   */
  public static final String PROP_isNewUser = "isNewUser";
  public static final String PROP_pwdOnCreateOnly = "pwdOnCreateOnly";
  
  public static final String PROP_userCreationDt = UserProps.declareUserPropKey("userCreationDt");
  public static final String PROP_pwdHisto = UserProps.declareUserPropKey("pwdHiso");

  public static final String PROP_appCtx = UserProps.declareUserPropKey("appCtx");
  
  
  protected UserAbstract() {
    // Default constructor
  }

  /**
   * Adapts to nothing by default, so fillUserProps passes null role and group adapters unless a
   * subclass overrides this.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }
  
  /**
   * Users are equal when their accounts are equal, whatever their concrete class; getAccount must
   * not return null here or in hashCode.
   */
  @Override
  public boolean equals(Object pObject) {
    boolean vResult = false;
    if(pObject instanceof IUser) {
      IUser vActeur = (IUser)pObject;
      vResult = getAccount().equals(vActeur.getAccount());
    }
    return vResult;
  }
  
  @Override
  public int hashCode() {
    return getAccount().hashCode();
  }
  
  @Override
  public EUserType getUserType() {
    return EUserType.user;
  }
  
  @Override
  public List<String> getNickNames() {
    return null;
  }
  
  /**
   * The first nickname if any, otherwise the account.
   */
  @Override
  public String getNickOrAccount() {
    List<String> vNicks = getNickNames();
    if(vNicks == null || vNicks.size() == 0) {
      return getAccount();
    } else {
      return vNicks.get(0);
    }
  }
  
  @Override
  public final String getName() {
    return getAccount();
  }
  
  @Override
  public String getFirstName() {
    return null;
  }
  
  @Override
  public String getLastName() {
    return null;
  }
  
  @Override
  public String getGroupName() {
    return null;
  }
  
  @Override
  public String getCateg() {
    return null;
  }
  
  @Override
  public String getEmail() {
    return null;
  }
  
  @Override
  public boolean isAnonymous() {
    return false;
  }
  
  @Override
  public boolean isHidden() {
    return false;
  }
  
  @Override
  public boolean isReadOnly() {
    return false;
  }
  
  @Override
  public boolean isSuperAdmin() {
    return false;
  }
  
  @Override
  public boolean isDisabled() {
    return false;
  }
  
  @Override
  public boolean isDeleted() {
    return false;
  }
  
  @Override
  public Object getExtendedProperty(String pKey) {
    return null;
  }
  
  /**
   * Compares by reference, so only the shared PROP_account constant is marked read-only; any other
   * key gives null.
   */
  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    if(pKey == PROP_account) return EPropertyStatus.readOnly;
    return null;
  }
  
  @Override
  public void fillUserProps(IDatasCollector pCollector) {
    UserUtils.fillUserPropsDefault(pCollector, this, getAdapted(IUserRolable.class), getAdapted(IUserGroupable.class));
  }
  
  @Override
  public String toString() {
    return getAccount();
  }
  
  /**
   * Orders users by account, and any non-user argument compares as equal (0).
   */
  @Override
  public int compareTo(Object pObject) {
    int vResult = 0;
    if(pObject instanceof IUser) {
      vResult = getAccount().compareTo(((IUser)pObject).getAccount());
    }
    return vResult;
  }
  
  /**
   * Wraps the base properties written by UserUtils in one JSON object.
   */
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    pSerializer.endObject();
  }
}
