/*
 * Declares user-management permissions as interface constants, each obtained from the global
 * PermissionMgr with a name, a parent permission and IUser.PERM_APPLY_ON. The constants are
 * created when the interface is first initialized, in declaration order.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions form a tree through the parent passed to getOrCreate: admin_users is under
 * Root_Perms.admin, admin_typeGroup and admin_typeUser are under admin_users, and create, drop,
 * update and isHidden for each type are under those. sync_user is under admin_userSync.
 */
public interface User_Perms {

	/**
	 * These attach directly to Root_Perms nodes: DATA, use, admin and adminSyst.
	 */
	IPermission data_role = PermissionMgr.GLOBAL.getOrCreate("data.role", Root_Perms.DATA, IUser.PERM_APPLY_ON);
	IPermission update_selfUser = PermissionMgr.GLOBAL.getOrCreate("update.selfUser", Root_Perms.use, IUser.PERM_APPLY_ON);

	IPermission admin_users = PermissionMgr.GLOBAL.getOrCreate("admin.users", Root_Perms.admin, IUser.PERM_APPLY_ON);
	IPermission	use_users = PermissionMgr.GLOBAL.getOrCreate("use.users", Root_Perms.use, IUser.PERM_APPLY_ON);
	IPermission admin_userSync = PermissionMgr.GLOBAL.getOrCreate("admin.userSync", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
	IPermission  exportConfig_roles = PermissionMgr.GLOBAL.getOrCreate("exportConfig.roles", Root_Perms.admin, IUser.PERM_APPLY_ON);

	/**
	 * Each child refers to a User_Perms constant declared above it, so its parent is already
	 * created. A qualified reference to a constant declared further down would still compile, but
	 * it would pass null as the parent during initialization.
	 */
	IPermission admin_typeGroup = PermissionMgr.GLOBAL.getOrCreate("admin.typeGroup", User_Perms.admin_users, IUser.PERM_APPLY_ON);
	IPermission	admin_typeUser = PermissionMgr.GLOBAL.getOrCreate("admin.typeUser", User_Perms.admin_users, IUser.PERM_APPLY_ON);
	IPermission sync_user = PermissionMgr.GLOBAL.getOrCreate("sync.user", User_Perms.admin_userSync, IUser.PERM_APPLY_ON);

	/**
	 * Each user type has the same four permissions under its type node, so granting
	 * admin_typeGroup or admin_typeUser covers its whole subtree.
	 */
	IPermission  admin_props_isHidden_group = PermissionMgr.GLOBAL.getOrCreate("admin.props.isHidden.group", User_Perms.admin_typeGroup, IUser.PERM_APPLY_ON);
	IPermission	create_group = PermissionMgr.GLOBAL.getOrCreate("create.group", User_Perms.admin_typeGroup, IUser.PERM_APPLY_ON);
	IPermission drop_group = PermissionMgr.GLOBAL.getOrCreate("drop.group", User_Perms.admin_typeGroup, IUser.PERM_APPLY_ON);
	IPermission update_group = PermissionMgr.GLOBAL.getOrCreate("update.group", User_Perms.admin_typeGroup, IUser.PERM_APPLY_ON);

	IPermission  admin_props_isHidden_user = PermissionMgr.GLOBAL.getOrCreate("admin.props.isHidden.user", User_Perms.admin_typeUser, IUser.PERM_APPLY_ON);
	IPermission	create_user = PermissionMgr.GLOBAL.getOrCreate("create.user", User_Perms.admin_typeUser, IUser.PERM_APPLY_ON);
	IPermission drop_user = PermissionMgr.GLOBAL.getOrCreate("drop.user", User_Perms.admin_typeUser, IUser.PERM_APPLY_ON);
	IPermission update_user = PermissionMgr.GLOBAL.getOrCreate("update.user", User_Perms.admin_typeUser, IUser.PERM_APPLY_ON);

}
