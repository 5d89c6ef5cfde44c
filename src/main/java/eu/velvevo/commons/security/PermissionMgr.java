/*
 * A name-keyed registry of permissions. The first getOrCreate for a name creates the permission,
 * and later calls return that same one. GLOBAL is a shared instance.
 */
package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Registre des permissions par nom.
 */
public class PermissionMgr
{

  public static final PermissionMgr GLOBAL = new PermissionMgr();

  protected final Map<String, IPermission> fPerms = new HashMap<>();

  /**
   * @return la permission pName, créée sous pParent si elle n'existe pas encore.
   */
  public synchronized IPermission getOrCreate(String pName, IPermission pParent, PermApplyOn pApplyOn)
  {
    // The parent and apply-on values are used only at creation, so a later call with another
    // parent returns the existing permission unchanged. The method is synchronized because HashMap
    // is not thread-safe.
    return fPerms.computeIfAbsent(pName, pKey -> new Permission(pKey, pParent, pApplyOn));
  }

  /**
   * A permission node whose name, parent and apply-on target are fixed at construction.
   */
  protected static class Permission implements IPermission
  {

    protected final String fName;

    protected final IPermission fParent;

    protected final PermApplyOn fApplyOn;

    protected Permission(String pName, IPermission pParent, PermApplyOn pApplyOn)
    {
      fName = pName;
      fParent = pParent;
      fApplyOn = pApplyOn;
    }

    @Override
    public String getName()
    {
      return fName;
    }

    @Override
    public IPermission getParent()
    {
      return fParent;
    }

    @Override
    public int getSystemRights()
    {
      // Requires no system rights.
      return 0;
    }

    @Override
    public String toString()
    {
      return fName;
    }
  }
}
