/*
 * A mutable holder for one role's settings. It is filled through public fields or through chained
 * methods that return the same instance.
 */
package eu.velvevo.commons.extpoints;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration d'un rôle : priorité, rôle parent, permissions autorisées, refusées ou effacées.
 */
public class RoleConfig {

  public String       fName;
  public Integer      fPriority;
  public String       fSuperRole;
  public List<String> fAllow;
  public List<String> fDeny;
  public List<String> fErase;
  public String       fSetPerm;

  public RoleConfig() {
  }

  public RoleConfig(String pName) {
    fName = pName;
  }

  public RoleConfig addAllowPerm(String pPerm) {
    // The lists are created lazily, so fAllow and fDeny stay null until their first permission is
    // added, and readers must allow for null.
    if (fAllow == null) fAllow = new ArrayList<>();
    fAllow.add(pPerm);
    return this;
  }

  public RoleConfig addDenyPerm(String pPerm) {
    if (fDeny == null) fDeny = new ArrayList<>();
    fDeny.add(pPerm);
    return this;
  }

  public RoleConfig setSuperRole(String pSuperRole) {
    fSuperRole = pSuperRole;
    return this;
  }
}
