package eu.velvevo.commons.security;

/**
 * Permissions racines : DO (agir), DATA (données) et DENY ; use, admin et adminSyst sont sous DO.
 */
public interface Root_Perms
{

  PermApplyOn PERM_APPLY_ON = new PermApplyOn("root");

  IPermission DO = PermissionMgr.GLOBAL.getOrCreate("DO", null, PERM_APPLY_ON);
  IPermission DATA = PermissionMgr.GLOBAL.getOrCreate("DATA", null, PERM_APPLY_ON);
  IPermission DENY = PermissionMgr.GLOBAL.getOrCreate("DENY", null, PERM_APPLY_ON);

  /**
   * DO must be declared above these lines because their initializers read it. All constants are
   * created once, when the interface is first used.
   */
  IPermission use = PermissionMgr.GLOBAL.getOrCreate("use", DO, PERM_APPLY_ON);
  IPermission admin = PermissionMgr.GLOBAL.getOrCreate("admin", DO, PERM_APPLY_ON);
  IPermission adminSyst = PermissionMgr.GLOBAL.getOrCreate("adminSyst", DO, PERM_APPLY_ON);
}
