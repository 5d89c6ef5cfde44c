/*
 * Static helpers over IUser that look up users, derive status, names and mail lists, and read or
 * write user properties. Status checks pair the disabled flag with an end-date extended property.
 * Group handling expands a group account into its members through an IUsersBrowser adapter, when
 * the manager provides one. Property access goes through an IDatasCollector: fillUserPropsDefault
 * fills each unfilled key from a typed getter or an extended property, and getProperty reuses it
 * with a one-key collector. The fillUserProps overloads let the user fill the collector, then
 * write its values in collector order as JSON or CSV.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.csv.CsvSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class UserUtils {
	/**
	 * Property keys written by default; IUser.PROP_authMethod has no typed branch in
	 * fillUserPropsDefault, so it always takes the extended-property branch.
	 */
	public static String[] USERPROPS_DEFAULT = new String[] {
			IUser.PROP_account,
			IUser.PROP_userType,
			IUser.PROP_nickNames, IUser.PROP_lastName,  IUser.PROP_firstName,  IUser.PROP_groupName, IUser.PROP_categ,  IUser.PROP_email,  IUser.PROP_authMethod,
			IUser.PROP_isAnonymous, IUser.PROP_isSuperAdmin, IUser.PROP_isDeleted, IUser.PROP_isHidden, IUser.PROP_isReadOnly, IUser.PROP_isDisabled, IUser.PROP_disabledEndDt, IUser.PROP_enabledEndDt,
			IUser.PROP_pwdDt, IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles, IUserRolable.PROP_inheritedRoles
	};
	
	public static String[] USERPROPS_UPDATABLE = new String[] {
			IUser.PROP_userType,
			IUser.PROP_isDisabled, IUser.PROP_enabledEndDt,
			IUser.PROP_nickNames, IUser.PROP_lastName,  IUser.PROP_firstName,  IUser.PROP_groupName,  IUser.PROP_email,  IUser.PROP_authMethod, IUser.PROP_password,
			IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles
	};
	
	/**
	 * A null input returns null before the manager is used. When the manager adapts to
	 * IUsersSearchByNick, that search alone decides the result; otherwise the string is treated as
	 * an account.
	 */
	public static IUser getUserByNickOrAccount(String pNickOrAccount, IUserMgr pUserMgr) {
		if(pNickOrAccount == null) {
			return null;
		}
		IUsersSearchByNick vSearchUser = pUserMgr.getAdapted(IUsersSearchByNick.class);
		if(vSearchUser != null) {
			return vSearchUser.getUserByNick(pNickOrAccount, true);
		}
		// Sinon on est sur un pattern qui ne gère pas la recherche par nickName et donc pointe directement sur l'account
		return pUserMgr.getUser(pNickOrAccount);
	}
	
	/**
	 * pKey : soit le nom d'une prop de IUser soit le nom d'une prop "extended" de IUser
	 */
	public static Object getProperty(String pKey, IUser pUser) {
		if(pUser == null) {
			return null;
		}
		// The collector holds only pKey, so fillUserPropsDefault resolves just that key through
		// the same branches used for bulk filling.
		IDatasCollector vCollector = UserProps.newUserPropsCollector(pKey);
		UserUtils.fillUserPropsDefault(vCollector, pUser, pUser.getAdapted(IUserRolable.class), pUser.getAdapted(IUserGroupable.class));
		// fillUserPropsDefault has already consumed the iteration, so it must be rewound before
		// the single key can be read back.
		vCollector.startIterate();
		return vCollector.getData(vCollector.nextDataKey());
	}
	
	
	
	/**
	 * Disabled users are split by disabledEndDt, enabled users by enabledEndDt: a disabled user
	 * with no disabledEndDt is permanent, one with a date is temporary. For each user exactly one
	 * of the four predicates is true.
	 */
	public static boolean isTemporaryDisabled(IUser pUser) {
		return
			pUser.isDisabled()
			&& pUser.getExtendedProperty(IUser.PROP_disabledEndDt) != null;
	}
	
	public static boolean isPermanentDisabled(IUser pUser) {
		return
			pUser.isDisabled()
			&& pUser.getExtendedProperty(IUser.PROP_disabledEndDt) == null;
	}
	
	public static boolean isTemporaryEnabled(IUser pUser) {
		return
			!pUser.isDisabled()
			&& pUser.getExtendedProperty(IUser.PROP_enabledEndDt) != null;
	}
	
	public static boolean isPermanentEnabled(IUser pUser) {
		return
			!pUser.isDisabled()
			&& pUser.getExtendedProperty(IUser.PROP_enabledEndDt) == null;
	}
	
	/**
	 * Falls back from authStamp to pwdDt to 0, e.g. no authStamp and pwdDt 1000 gives 1000. A
	 * non-Long value in either property throws ClassCastException.
	 */
	public static Long getAuthStamp(IUser pUser) {
		Long vStamp = (Long)pUser.getExtendedProperty(IUser.PROP_authStamp);
		if(vStamp != null) {
			return vStamp;
		}
		vStamp = (Long)pUser.getExtendedProperty(IUser.PROP_pwdDt);
		if(vStamp != null) {
			return vStamp;
		}
		return 0L;
	}
	
	/**
	 * @Return le nom complet du user.
	 *	- userType user > [firstName + (lastName||'')] || lastName || account
	 *	- userType group > groupName || account
	 */
	public static String getUserFullName(IUser pUser) {
		// Traces for a user: first "Ann", last null gives "Ann"; first "", last "Lee" gives "Lee";
		// both set gives "Ann Lee"; first "Ann", last "" gives "Ann ". Groups use groupName only,
		// and any null or empty result falls back to the account.
		String vFullName;
		if(pUser.getUserType() == IUser.EUserType.group) {
			vFullName = pUser.getGroupName();
		}
		else {
			vFullName = pUser.getFirstName();
			if(vFullName == null || vFullName.length() <= 0) {
				vFullName = pUser.getLastName();
			} else if(pUser.getLastName() != null) {
				vFullName += " " + pUser.getLastName();
			}
		}
		return vFullName == null || vFullName.length() <= 0 ? pUser.getAccount() : vFullName;
	}
	
	/**
	 * 	Ajoute dans le Set le nom complet du user et, si type group, celui de tous les users du groupe.
	 */
	public static Set<String> getUserFullNames(Set<String> pSetToFill, IUser pUser, IUserMgr pMgr) {
		// A null set is replaced by a new HashSet, and the set is returned so the caller gets the
		// one actually filled.
		if(pSetToFill == null) {
			pSetToFill = new HashSet<String>();
		}
		if(pUser != null) {
			pSetToFill.add(getUserFullName(pUser));
			if(pUser.getUserType() == IUser.EUserType.group) {
				// Without a manager or browser adapter, only the group's own name is added.
				IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
				if(vBrowser != null) {
					Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] {pUser.getAccount()}, true, false);
					while(vIt.hasNext()) {
						pSetToFill.add(getUserFullName(vIt.next()));
					}
				}
			}
		}
		return pSetToFill;
	}
	
	/** 
	 * Ajoute dans le Set pSetToFill les mails du user et si c'est un groupe, de tous les users du groupe.<br>
	 * Ne tient pas compte des users "isDeleted" / "isPermanentDisabled".<br>
	 */
	public static Set<String> getMails(@Nullable Set<String> pSetToFill, @Nullable IUser pUser, @Nullable Set<String> pAccountsToExclude, IUserMgr pMgr) {
		if(pSetToFill == null) {
			pSetToFill = new HashSet<String>();
		}
		if(pUser != null){
			// A deleted or permanently disabled user is skipped entirely, members included. By
			// contrast, pAccountsToExclude only suppresses that account's own email, and a group
			// is still expanded.
			if(!UserUtils.isPermanentDisabled(pUser) && !pUser.isDeleted()) {
				if(pAccountsToExclude == null || !pAccountsToExclude.contains(pUser.getAccount())) {
					String vEmail = pUser.getEmail();
					if(vEmail != null && vEmail.length() > 0) {
						pSetToFill.add(vEmail);
					}
				}
				if(pUser.getUserType() == IUser.EUserType.group) {
					IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
					if(vBrowser != null) {
						Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] {pUser.getAccount()}, true, false);
						while(vIt.hasNext()) {
							IUser vUser = vIt.next();
							// Members pass the same filters, but this method does not expand them
							// as groups in turn. Duplicate addresses collapse because the result
							// is a Set.
							if(!UserUtils.isPermanentDisabled(vUser) && !vUser.isDeleted() && (pAccountsToExclude == null || !pAccountsToExclude.contains(vUser.getAccount()))) {
								String vEmail = vUser.getEmail();
								if(vEmail != null && vEmail.length() > 0) {
									pSetToFill.add(vEmail);
								}
							}
						}
					}
				}
			}
		}
		return pSetToFill;
	}
	
	/* Peuvent servir pour remplir un UserPropsCollector */
	public static void fillUserPropsDefault(IDatasCollector pCollector, IUser pUser, IUserRolable pUserRolable, IUserGroupable pUserGroupable) {
		// Only keys the collector still reports as unfilled are visited, so values set earlier are
		// kept. Keys are matched with == against the constants, so a key only equal in content
		// takes the extended-property branch.
		pCollector.startIterate();
		String vPropKey;
		while((vPropKey = pCollector.nextUnfilledDataKey()) != null) {
			if(vPropKey == IUser.PROP_account) {
				pCollector.setData(IUser.PROP_account, pUser.getAccount());
			}
			else if(vPropKey == IUser.PROP_userType) {
				pCollector.setData(IUser.PROP_userType, pUser.getUserType());
			}
			else if(vPropKey == IUser.PROP_nickNames) {
				pCollector.setData(IUser.PROP_nickNames, pUser.getNickNames());
			}
			else if(vPropKey == IUser.PROP_nickOrAccount) {
				pCollector.setData(IUser.PROP_nickOrAccount, pUser.getNickOrAccount());
			}
			else if(vPropKey == IUser.PROP_lastName) {
				pCollector.setData(IUser.PROP_lastName, pUser.getLastName());
			}
			else if(vPropKey == IUser.PROP_firstName) {
				pCollector.setData(IUser.PROP_firstName, pUser.getFirstName());
			}
			else if(vPropKey == IUser.PROP_groupName) {
				pCollector.setData(IUser.PROP_groupName, pUser.getGroupName());
			}
			else if(vPropKey == IUser.PROP_categ) {
				pCollector.setData(IUser.PROP_categ, pUser.getCateg());
			}
			else if(vPropKey == IUser.PROP_email) {
				pCollector.setData(IUser.PROP_email, pUser.getEmail());
			}
			else if(vPropKey == IUser.PROP_isAnonymous) {
				// Flags are stored as TRUE or null, never FALSE, so a false flag reads as absent.
				pCollector.setData(IUser.PROP_isAnonymous, pUser.isAnonymous() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUser.PROP_isSuperAdmin) {
				pCollector.setData(IUser.PROP_isSuperAdmin, pUser.isSuperAdmin() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUser.PROP_isDisabled) {
				pCollector.setData(IUser.PROP_isDisabled, pUser.isDisabled() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUser.PROP_isDeleted) {
				pCollector.setData(IUser.PROP_isDeleted, pUser.isDeleted() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUser.PROP_isHidden) {
				pCollector.setData(IUser.PROP_isHidden, pUser.isHidden() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUser.PROP_isReadOnly) {
				pCollector.setData(IUser.PROP_isReadOnly, pUser.isReadOnly() ? Boolean.TRUE : null);
			}
			else if(vPropKey == IUserRolable.PROP_grantedRoles) {
				// With no rolable adapter the role keys get no value. Empty role or group
				// collections are stored as null, while flattenedGroups is stored as returned.
				if(pUserRolable != null) {
					Collection<String> vRoles = pUserRolable.getGrantedRoles();
					pCollector.setData(IUserRolable.PROP_grantedRoles, vRoles.isEmpty() ? null : vRoles);
				}
			}
			else if(vPropKey == IUserRolable.PROP_refusedRoles) {
				if(pUserRolable != null) {
					Collection<String> vRoles = pUserRolable.getRefusedRoles();
					pCollector.setData(IUserRolable.PROP_refusedRoles, vRoles.isEmpty() ? null : vRoles);
				}
			}
			else if(vPropKey == IUserRolable.PROP_inheritedRoles) {
				if(pUserRolable != null) {
					Collection<String> vRoles = pUserRolable.getInheritedRoles();
					pCollector.setData(IUserRolable.PROP_inheritedRoles, vRoles.isEmpty() ? null : vRoles);
				}
			}
			else if(vPropKey == IUserGroupable.PROP_groups) {
				if(pUserGroupable != null) {
					List<String> vGroups = pUserGroupable.getGroups();
					pCollector.setData(IUserGroupable.PROP_groups, vGroups.isEmpty() ? null : vGroups);
				}
			}
			else if(vPropKey == IUserGroupable.PROP_flattenedGroups) {
				if(pUserGroupable != null) {
					pCollector.setData(IUserGroupable.PROP_flattenedGroups, pUserGroupable.getFlattenedGroups());
				}
			}
			else {
				// Every key without a typed branch, such as pwdDt or disabledEndDt, is read as an
				// extended property of the same name.
				pCollector.setData(vPropKey, pUser.getExtendedProperty(vPropKey));
			}
		}
	}
	
	/* Les properties par defaut + toutes leurs valeurs "par defaut" ... tout ce que sait faire la classe du user dans ses methodes de base ... */
	public static void writeBasePropertiesToJson(IUser pUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
		// Full mode writes every optional key, including null names, false flags and an empty
		// nickNames array.
		boolean vIsFull = Options.isTrue(pOptions, IUser.WRITEJSON_full);
		
		String vAccount = pUser.getAccount();
		// The account and userType are always written; the other keys appear only when set, true
		// or in full mode.
		pSerializer.key(IUser.PROP_account).valString(vAccount);
		
		List<String> vNickNames = pUser.getNickNames();
		if((vNickNames != null && !vNickNames.isEmpty()) || vIsFull) {
			pSerializer.key(IUser.PROP_nickNames).startArray();
			if(vNickNames != null) {
				for (String vNickName : vNickNames) {
					pSerializer.valString(vNickName);
				}
			}
			pSerializer.endArray();
		}
		
		pSerializer.key(IUser.PROP_userType).valString(pUser.getUserType());
		
		// Groups always get groupName, even when null. Any type other than group or user throws
		// after account, nickNames and userType have already been written.
		switch(pUser.getUserType()) {
			case group:
				pSerializer.key(IUser.PROP_groupName).valString(pUser.getGroupName());
				break;
			case user:
				if(pUser.getLastName() != null || vIsFull) {
					pSerializer.key(IUser.PROP_lastName).valString(pUser.getLastName());
				}
				if(pUser.getFirstName() != null || vIsFull) {
					pSerializer.key(IUser.PROP_firstName).valString(pUser.getFirstName());
				}
				if(pUser.isSuperAdmin() || vIsFull) {
					pSerializer.key(IUser.PROP_isSuperAdmin).valBoolean(pUser.isSuperAdmin());
				}
				if(pUser.isAnonymous() || vIsFull) {
					pSerializer.key(IUser.PROP_isAnonymous).valBoolean(pUser.isAnonymous());
				}
				break;
			default:
				throw new ScException("Type unknown.");
		}
		
		if(pUser.getCateg() != null || vIsFull) {
			pSerializer.key(IUser.PROP_categ).valString(pUser.getCateg());
		}
		if(pUser.getEmail() != null || vIsFull) {
			pSerializer.key(IUser.PROP_email).valString(pUser.getEmail());
		}
		if(pUser.isDisabled() || vIsFull) {  
			pSerializer.key(IUser.PROP_isDisabled).valBoolean(pUser.isDisabled());
		}
		if(pUser.isDeleted() || vIsFull) {  
			pSerializer.key(IUser.PROP_isDeleted).valBoolean(pUser.isDeleted());
		}
		if(pUser.isHidden() || vIsFull) {  
			pSerializer.key(IUser.PROP_isHidden).valBoolean(pUser.isHidden());
		}
		if(pUser.isReadOnly() || vIsFull) {  
			pSerializer.key(IUser.PROP_isReadOnly).valBoolean(pUser.isReadOnly());
		}
	}
	
	/**
	 * Écrit un JSON des propriétés d'un utilisateur.
	 * @param pUser L'utilisateur source.
	 * @param pJsonWriter Le sérialiseur JSON.
	 * @param pCollector Le collecteur de données qui indique les propriétés à inclure et leur ordre.
	 */
	public static void fillUserProps(IUser pUser, IJsonSerializer pJsonWriter, IDatasCollector pCollector) {
		// On remplit le dataCollector
		pUser.fillUserProps(pCollector);
		// On le serialize en json
		pJsonWriter.startObject();
		// Output order follows the collector, and null values are omitted, so absent properties
		// produce no key.
		pCollector.startIterate();
		for (String vKey = pCollector.nextDataKey(); vKey != null; vKey = pCollector.nextDataKey()) {
			Object vValue = pCollector.getData(vKey);
			if(vValue != null) {
				pJsonWriter.key(vKey).val(vValue);
			}
		}
		pJsonWriter.endObject();
	}
	
	/**
	 * Écrit un CSV des propriétés d'un utilisateur.
	 * @param pUser L'utilisateur source.
	 * @param pCsvWriter Le sérialiseur CSV.
	 * @param pCollector Le collecteur de données qui indique les propriétés à inclure et leur ordre.
	 */
	public static void fillUserProps(IUser pUser, CsvSerializer pCsvWriter, IDatasCollector pCollector) throws Exception {
		// On remplit le dataCollector
		pUser.fillUserProps(pCollector);
		// Unlike JSON, every value is written, nulls included, so each column stays aligned with
		// the collector's keys. The caller owns row start and end.
		pCollector.startIterate();
		for (String vKey = pCollector.nextDataKey(); vKey != null; vKey = pCollector.nextDataKey()) {
			Object vValue = pCollector.getData(vKey);
			pCsvWriter.val(vValue);
		}
	}
	
	
	
	/**
	 * For a groupable user, the result is whatever getFlattenedGroups returns; the account is
	 * added only when there is no groupable adapter. A null pResult is replaced by a new HashSet.
	 */
	public static Set<String> getFlattenedUserSet(IUser pUser, Set<String> pResult) {
		IUserGroupable vGroupable = pUser .getAdapted(IUserGroupable.class);
		if(vGroupable != null) {
			String[] vFlattenedGroups = vGroupable.getFlattenedGroups();
			if(pResult == null) {
				pResult = new HashSet<>(Arrays.asList(vFlattenedGroups));
			} else {
				pResult.addAll(Arrays.asList(vFlattenedGroups));
			}
		} else {
			if(pResult == null) {
				pResult = new HashSet<>(Collections.singleton(pUser.getAccount()));
			} else {
				pResult.add(pUser.getAccount());
			}
		}
		return pResult;
	}
	
	
}
