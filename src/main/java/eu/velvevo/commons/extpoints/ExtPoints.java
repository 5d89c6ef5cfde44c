/*
 * Stores extension-point configuration in three maps keyed by code: single preferences, named
 * lists of entries, and roles that carry permission decisions, with every stored value tagged by
 * an authority level. The write methods setPref, addToList and addRolePermList accept a value only
 * when its level is strictly above the level already stored. Sources can therefore be loaded in
 * any order and the highest level wins, while an equal level keeps the first value. Read methods
 * return stored values or list contents sorted by key, or compute a permission verdict by walking
 * roles by priority, then permission parents, then super-roles. Every public method reaches the
 * maps through a synchronized method of the instance.
 */
package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurityError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Gestion globale des extension-points (paramètres, listes d'entry et permissions)
 * <p>
 * Note: Par défaut, lors de la création d'une instance de cette classe on initialise les parametrages des rôles "~default" et "main:~fallback".
 * <p>
 * Chaque valeur est associée à un niveau d'autorité : une valeur déjà définie n'est remplacée que par une valeur de niveau strictement supérieur.
 * <p>
 * Voir {@link ExtPointsSaxHandler} pour le parsing des fichiers d'extpoints.
 *
 */
public class ExtPoints {
  /**
   * Checked by hasPermission; when enabled, each permission check publishes the sorted roles with
   * their priorities and every role/permission pair it evaluated.
   */
  public static final TracePoint sTrace = TraceMgr.register(ExtPoints.class.getName() + ".sTrace", "Traces Extpoints.");
  
  /**
   * Base role that grants DO and DATA and denies DENY. The default constructor registers it at
   * level 0, so any configured level above 0 can override each of these decisions.
   */
  protected static final RoleConfig DEFAULT_ROLE_CONFIG =   new RoleConfig("~default")
                                                              .addAllowPerm(Root_Perms.DO.getName())
                                                              .addAllowPerm(Root_Perms.DATA.getName())
                                                              .addDenyPerm(Root_Perms.DENY.getName());

  
  // Conf fallback : on deny DO et DATA, mais on autorise use.
  protected static final RoleConfig FALLBACK_ROLE_CONFIG =  new RoleConfig("main:~fallback")
                                                              .setSuperRole("~default")
                                                              .addDenyPerm(Root_Perms.DO.getName())
                                                              .addDenyPerm(Root_Perms.DATA.getName())
                                                              .addAllowPerm(Root_Perms.use.getName());
  
  // Niveau d'autorité le plus faible (valeur non définie).
  public static int LEVEL_AUTHORITY_NONE = Integer.MIN_VALUE;
  
  /**
   * Preferences by code; each entry keeps the level it was stored at, which the next setPref on
   * the same code must exceed.
   */
  protected Map<String,Pref>    fPrefs;
  /**
   * Lists by list code; each EPList maps entry codes to entries.
   */
  protected Map<String,EPList>  fLists;
  /**
   * Roles by name, created on the first addRolePermList for that name and never removed in this
   * class.
   */
  protected Map<String,Role>    fRoles;
  /**
   * Orders a user's roles before a permission check; it reads live priorities, so roles configured
   * later are ranked correctly.
   */
  protected RoleComparator      fRoleComparator;
  
  /**
   * Preference value with the level it was set at; setPref replaces the whole object rather than
   * mutating it.
   */
  protected static class Pref {
    protected int     fLevel;
    protected Object  fValue;
    
    public Pref(Object pValue, int pLevel) {
      fValue = pValue;
      fLevel = pLevel;
    }
  }
  
  /**
   * Per-role verdict for one permission. unknown is what erase writes and what lookups return for
   * absent roles or permissions, and it makes hasPermission keep searching super-roles and parent
   * permissions.
   */
  protected static enum EAccess {
    allowed, denied, unknown
  }
  
  /**
   * Mutable verdict: addRolePermList updates value and level in place when a higher level arrives.
   */
  protected static class PermEntry {
    protected int     fLevel;
    protected EAccess fValue;
    
    public PermEntry(EAccess pValue, int pLevel) {
      assert pValue != null;
      fValue = pValue;
      fLevel = pLevel;
    }
    
    @Override
    public String toString() {
      return fValue.toString();
    }
  }
  
  /**
   * Role settings where priority, super-role and setPerm each carry their own level, so they are
   * overridden independently. Levels start at LEVEL_AUTHORITY_NONE, so the first config at any
   * level above Integer.MIN_VALUE sets them.
   */
  protected static class Role {
    protected String                  fName;
    /**
     * getRolePriority also returns 0 for unknown role names, so unconfigured roles rank with roles
     * whose priority was never set.
     */
    protected int                     fPriority       = 0;
    protected int                     fPriorityLevel  = LEVEL_AUTHORITY_NONE;
    protected String                  fSuperRole;
    protected int                     fSuperRoleLevel = LEVEL_AUTHORITY_NONE;
    protected String                  fSetPerm;
    protected int                     fSetPermLevel   = LEVEL_AUTHORITY_NONE;
    protected Map<String, PermEntry>  fPerms          = new HashMap<>();
    
    public Role(String pName) {
      fName = pName;
    }
    
  }
  
  // Trie les roles par priorité décroissante
  protected class RoleComparator implements Comparator<String> {
    
    @Override
    public int compare(String pR1, String pR2) {
      // Role names absent from fRoles get priority 0 here.
      int vP1 = getRolePriority(pR1);
      int vP2 = getRolePriority(pR2);
      // Higher priority sorts first, whatever the two priorities.
      return Integer.compare(vP2, vP1);
    }
  }
  
  /**
   * Entries of one list keyed by entry code, plus caches of derived data. Each mutating override
   * below drops the caches first, so getList rebuilds its sorted array after the next change.
   */
  protected static class EPList extends HashMap<String,EntryList> {
    protected EPList      fCacheMergeParent;
    /**
     * Entries sorted by sort key, built lazily by getList and reused until the list changes; it
     * includes entries whose value is null.
     */
    protected EntryList[] fCacheSortedList;
    
    public EPList() {
      super();
    }
    
    public EPList(int pInitialCapacity, float pLoadFactor) {
      super(pInitialCapacity, pLoadFactor);
    }
    
    public EPList(int pInitialCapacity) {
      super(pInitialCapacity);
    }
    
    public EPList(Map<? extends String, ? extends EntryList> pM) {
      super(pM);
    }
    
    @Override
    public EntryList put(String pKey, EntryList pValue) {
      resetCaches();
      return super.put(pKey, pValue);
    }
    
    @Override
    public void putAll(Map<? extends String, ? extends EntryList> pM) {
      resetCaches();
      super.putAll(pM);
    }
    
    @Override
    public EntryList remove(Object pKey) {
      resetCaches();
      return super.remove(pKey);
    }
    
    @Override
    public void clear() {
      resetCaches();
      super.clear();
    }
    
    protected void resetCaches() {
      fCacheMergeParent = null;
      fCacheSortedList = null;
    }
  }
  
  /**
   * One list entry. A null value hides the entry from readers, but its level still blocks re-adds
   * at lower or equal levels.
   */
  protected static class EntryList implements Comparable<EntryList> {
    public String fCode;
    public int    fLevel;
    public Object fValue;
    public float  fSortKey;
    
    public EntryList(String pCdEntry, int pLevelAuthority, Object pValueEntry, float pSortKey) {
      fCode = pCdEntry;
      fLevel = pLevelAuthority;
      fValue = pValueEntry;
      fSortKey = pSortKey;
    }
    
    @Override
    public int compareTo(EntryList pO) {
      // Ascending by sort key: with keys 1.0 and 2.5, the 1.0 entry comes first. Equal keys
      // compare as 0 and keep the order in which the map's values were produced.
      return pO.fSortKey == fSortKey ? 0 : pO.fSortKey < fSortKey ? 1 : -1;
    }
  }
  
  /**
   * Constructeur par défaut
   */
  public ExtPoints() {
    // Registers the default and fallback roles, so hasRoles is true from the start.
    this(true);
  }
  
  /**
   * Passing false leaves the role map empty, and hasPermission then grants every permission until
   * some role is added.
   */
  protected ExtPoints(boolean pInitDefault) {
    fPrefs = new HashMap<>();
    fLists = new HashMap<>();
    fRoles = new HashMap<>();
    fRoleComparator = new RoleComparator();
    if (pInitDefault) {
      // Both roles are added at level 0. The fallback role's super-role is ~default, so
      // permissions that the fallback role leaves unset fall through to ~default.
      addRolePermList(DEFAULT_ROLE_CONFIG, 0, false);
      addRolePermList(FALLBACK_ROLE_CONFIG, 0, false);
    }
  }
  
  /**
   * Définit une pref de manière sécurisée en termes de niveau.
   * 
   * @param pCd
   * @param pLevelAuthority
   * @param pValue
   * @param pOverwriteParent
   * @return
   */
  public synchronized boolean setPref(String pCd, int pLevelAuthority, Object pValue, boolean pOverwriteParent) {
    Pref vPref = fPrefs.get(pCd);
    // Strictly greater level required: with a stored level of 1, a new level of 1 is rejected and
    // returns false, while level 2 replaces the value. A code never set is always accepted.
    if (vPref != null && vPref.fLevel >= pLevelAuthority) {
      // Niveau d'autorité insuffisant
      return false;
    }
    // A null value is stored like any other, so getPref then returns null rather than the caller's
    // default.
    fPrefs.put(pCd, new Pref(pValue, pLevelAuthority));
    return true;
  }
  
  /**
   * Ajoute une entrée dans une liste
   * 
   * @param pCdList
   * @param pCdEntry
   * @param pLevelAuthority
   * @param pValueEntry null signifie que l'entrée est supprimée si le niveau est supérieur
   * @param pSortKey
   * @param pOverwriteParent
   * @return
   */
  public synchronized boolean addToList(String pCdList, String pCdEntry, int pLevelAuthority, Object pValueEntry, float pSortKey,
      boolean pOverwriteParent) {
    // The list is created before the level check, so a named list exists from its first add on and
    // getList returns an empty list rather than null.
    EPList vList = fLists.get(pCdList);
    if (vList == null) {
      vList = new EPList();
      fLists.put(pCdList, vList);
    }
    EntryList vEntry = vList.get(pCdEntry);
    // Same rule as setPref, applied per entry code inside the list.
    if (vEntry != null && vEntry.fLevel >= pLevelAuthority) {
      // Niveau d'autorité insuffisant
      return false;
    }
    vEntry = new EntryList(pCdEntry, pLevelAuthority, pValueEntry, pSortKey);
    // Going through EPList.put clears the list's sorted cache.
    vList.put(pCdEntry, vEntry);
    return true;
  }
  
  /**
   * Ajoute les infos de rôles
   * 
   * @param pRoleConfig bean de configuration de rôles
   * @param pLevelAuthority
   * @param pOverwriteParent
   */
  public synchronized void addRolePermList(RoleConfig pRoleConfig, int pLevelAuthority, boolean pOverwriteParent) {
    // Configs without a name are ignored.
    if (pRoleConfig.fName == null) {
      return;
    }
    
    Role vRole = fRoles.get(pRoleConfig.fName);
    if (vRole == null) {
      vRole = new Role(pRoleConfig.fName);
      fRoles.put(pRoleConfig.fName, vRole);
    }
    
    // Priority, super-role and setPerm each change only when the new level is strictly above that
    // setting's own level. A null field in the config leaves the setting untouched.
    if (pRoleConfig.fPriority != null && vRole.fPriorityLevel < pLevelAuthority) {
      vRole.fPriorityLevel = pLevelAuthority;
      vRole.fPriority = pRoleConfig.fPriority;
    }
    
    if (pRoleConfig.fSuperRole != null && vRole.fSuperRoleLevel < pLevelAuthority) {
      vRole.fSuperRoleLevel = pLevelAuthority;
      // An empty super-role string clears inheritance, so the super-role walk in hasPermission
      // stops at this role.
      vRole.fSuperRole = pRoleConfig.fSuperRole.length() == 0 ? null : pRoleConfig.fSuperRole;
    }
    
    // Deny, then allow, then erase are applied at the same level with a strict comparison. If one
    // config lists P in both deny and allow at level 2, deny creates P at level 2 and the allow
    // check 2 < 2 fails, so deny wins inside one config, and erase loses to both.
    if (pRoleConfig.fDeny != null) {
      for (String vPermName : pRoleConfig.fDeny) {
        PermEntry vPermEntry = vRole.fPerms.get(vPermName);
        if (vPermEntry == null) {
          // A permission seen for the first time is stored whatever the level, even
          // LEVEL_AUTHORITY_NONE.
          vPermEntry = new PermEntry(EAccess.denied, pLevelAuthority);
          vRole.fPerms.put(vPermName, vPermEntry);
        } else if (vPermEntry.fLevel < pLevelAuthority) {
          vPermEntry.fLevel = pLevelAuthority;
          vPermEntry.fValue = EAccess.denied;
        }
      }
    }
    
    if (pRoleConfig.fAllow != null) {
      for (String vPermName : pRoleConfig.fAllow) {
        PermEntry vPermEntry = vRole.fPerms.get(vPermName);
        if (vPermEntry == null) {
          vPermEntry = new PermEntry(EAccess.allowed, pLevelAuthority);
          vRole.fPerms.put(vPermName, vPermEntry);
        } else if (vPermEntry.fLevel < pLevelAuthority) {
          vPermEntry.fLevel = pLevelAuthority;
          vPermEntry.fValue = EAccess.allowed;
        }
      }
    }
    
    if (pRoleConfig.fErase != null) {
      for (String vPermName : pRoleConfig.fErase) {
        PermEntry vPermEntry = vRole.fPerms.get(vPermName);
        if (vPermEntry == null) {
          // Erase stores unknown instead of removing the entry, so its level is kept and a later
          // config at a lower level cannot set this permission again.
          vPermEntry = new PermEntry(EAccess.unknown, pLevelAuthority);
          vRole.fPerms.put(vPermName, vPermEntry);
        } else if (vPermEntry.fLevel < pLevelAuthority) {
          vPermEntry.fLevel = pLevelAuthority;
          vPermEntry.fValue = EAccess.unknown;
        }
      }
    }
    
    if (pRoleConfig.fSetPerm != null  && vRole.fSetPermLevel < pLevelAuthority) {
      vRole.fSetPermLevel = pLevelAuthority;
      vRole.fSetPerm = pRoleConfig.fSetPerm;
    }
  }
  
  /**
   * The default is returned only for a code never set.
   */
  public synchronized Object getPref(String pCd, Object pDefaultValue) {
    Pref vPref = fPrefs.get(pCd);
    return vPref != null ? vPref.fValue : pDefaultValue;
  }
  
  /**
   * Obtient la valeur d'une pref sous forme de chaîne.
   * @param pCd
   * @param pDefaultValue
   * @return
   */
  public String getPrefString(String pCd, String pDefaultValue) {
    // The default applies when the code is missing or its stored value is null; any other value is
    // converted with toString.
    Object vPref = getPref(pCd, null);
    return vPref == null ? pDefaultValue : vPref.toString();
  }
  
  @Nullable
  public synchronized <E> ArrayList<E> getList(String pCdList) {
    // Returns null for a list never written to, and an empty list when every entry is null.
    EPList vList = getListEntries(pCdList);
    if (vList == null) {
      return null;
    }
    EntryList[] vEntries = vList.fCacheSortedList;
    // The sort runs once per list change; later calls reuse the cached array.
    if (vEntries == null) {
      vEntries = vList.values().toArray(new EntryList[vList.size()]);
      Arrays.sort(vEntries);
      vList.fCacheSortedList = vEntries;
    }
    ArrayList<E> vResult = new ArrayList<>(vEntries.length);
    int i = 0;
    for (; i < vEntries.length; i++) {
      EntryList vE = vEntries[i];
      // Entries hidden by a null value are skipped, and results come out in ascending sort-key
      // order. The cast is unchecked, so the element type is not verified here.
      if (vE.fValue != null) {
        vResult.add((E) vE.fValue);
      }
    }
    return vResult;
  }
  
  /**
   * Returns a new unordered map from entry code to value on each call, omitting null-valued
   * entries; returns null for an unknown list.
   */
  public synchronized <E> Map<String, E> getListAsMap(String pCdList) {
    EPList vList = getListEntries(pCdList);
    if (vList == null) {
      return null;
    }
    Map<String, E> vResult = new HashMap<>(vList.size());
    for (EntryList vEntry : vList.values()) {
      if (vEntry.fValue != null) {
        vResult.put(vEntry.fCode, (E) vEntry.fValue);
      }
    }
    return vResult;
  }
  
  /**
   * True only if at least one entry has a non-null value, so a list whose entries were all nulled
   * counts as empty.
   */
  public synchronized boolean isListFilled(String pCdList) {
    EPList vList = getListEntries(pCdList);
    if (vList == null) {
      return false;
    }
    for (EntryList vEntry : vList.values()) {
      if (vEntry.fValue != null) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Retourne TRUE si l'un des rôles fournis permet explicitement le droit, FALSE si l'un des rôles dénie explicitement le droit, et NULL sinon
   * 
   * @param pPerm
   * @param pRoles
   * @return
   */
  @Nullable
  public synchronized Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    // With an empty role map every permission is granted. Roles are never removed, so after the
    // default constructor this branch is not taken.
    if (!hasRoles()) {
      return Boolean.TRUE; // Aucun rôle défini : tout est autorisé
    }
    
    if (pRoles == null || pRoles.size() == 0) {
      return Boolean.FALSE; // Utilisateur sans rôle
    }
    // Roles are copied, then sorted by descending priority. Arrays.sort on objects is stable, so
    // roles with equal priority keep the set's iteration order.
    String[] vRoles = pRoles.toArray(new String[pRoles.size()]);
    Arrays.sort(vRoles, fRoleComparator);
    
    StringBuilder vSb = null;
    // The trace buffer is built only when tracing is on; a null vSb makes every append below a
    // no-op.
    if (sTrace.isEnabled()) {
      vSb = new StringBuilder().append("[Extpoints] - Check perm '").append(pPerm.getName()).append("' with sorted roles:");
      for (String vRole : vRoles) {
        vSb.append(" ").append(vRole).append("(").append(getRolePriority(vRole)).append(")");
      }
    }
    
    // Highest-priority role first, then the permission before each of its parents, then the role
    // before each of its super-roles; the first allowed or denied verdict wins. With roles A
    // (priority 5) and B (1) and permission P whose parent is Q, the order is A/P, super(A)/P,
    // A/Q, super(A)/Q, then B. An explicit deny on A's super-role for P therefore beats an allow
    // on A for Q.
    for (String vRole : vRoles) {
      IPermission vPermHier = pPerm;
      while (vPermHier != null) {
        String vR = vRole;
        
        while (vR != null) {
          EAccess vAccess = getRolePermAccess(vR, vPermHier.getName());
          if (vSb != null) {
            vSb.append("\neval perm '").append(vPermHier.getName()).append("' for role '").append(vR).append("': ").append(vAccess);
          }
          
          if (vAccess == EAccess.allowed) {
            if (vSb != null) {
              sTrace.publishDebug(vSb.toString());
            }
            return Boolean.TRUE;
          } else if (vAccess == EAccess.denied) {
            if (vSb != null) {
              sTrace.publishDebug(vSb.toString());
            }
            return Boolean.FALSE;
          }
          // A null super-role, or a role name absent from fRoles, ends the chain.
          vR = getRoleSuperRole(vR);
        }
        vPermHier = vPermHier.getParent();
      }
    }
    
    if (vSb != null) {
      sTrace.publishDebug(vSb.toString());
    }
    
    // No role, super-role or parent permission gave an explicit verdict.
    return null;
    
  }
  
  /**
   * Version tenant compte des droits système associés à la permission
   * 
   * @param pPerm
   * @param pRoles
   * @param pSystemRights
   * @return
   */
  public synchronized Boolean hasPermission(IPermission pPerm, RolesSet pRoles, int pSystemRights) {
    // Vérifie si les droits système impactent déjà négativement la permission
    if (pSystemRights > 0) {
      IPermission vPermRi = pPerm;
      while (vPermRi != null) {
        if (vPermRi.getSystemRights() > 0) {
          // The expression equals required & ~held, so a required bit missing from pSystemRights
          // fails. With required 0b110 and held 0b010, ~0b110 | 0b010 gives ...11111011, and its
          // complement 0b100 is nonzero, so the result is FALSE. With held 0b111 the result is 0
          // and the walk continues.
          if ((~((~vPermRi.getSystemRights()) | pSystemRights)) != 0) {
            // L'un de ses parents exigent des droits système qu'on n'a pas..
            return Boolean.FALSE;
          }
        }
        vPermRi = vPermRi.getParent();
      }
    }
    // Passing the system-rights walk grants nothing by itself; role rules still decide. When
    // pSystemRights is zero or negative, that walk is skipped entirely.
    return hasPermission(pPerm, pRoles);
  }
  
  /**
   * Only an explicit TRUE passes. FALSE throws at once, while null first logs a warning that the
   * permission is unconfigured and then throws.
   */
  public void checkPermission(IPermission pPerm, RolesSet pRoles) throws ScSecurityError {
    Boolean vResult = hasPermission(pPerm, pRoles);
    if (vResult == Boolean.TRUE) {
      return;
    } 
    if (vResult == null) {
      LogMgr.publishTrace("Permission '%s' not configured for roles : %s", ILogMsg.LogType.Warning, new Object[]{pPerm, pRoles});
    }
    throw new ScSecurityError(pPerm, pRoles);
  }
  
  
  protected synchronized int getPrefLevel(String pCd) {
    Pref vPref = fPrefs.get(pCd);
    return vPref != null ? vPref.fLevel : LEVEL_AUTHORITY_NONE;
  }

  /**
   * The level getters return LEVEL_AUTHORITY_NONE for unknown codes, so a candidate level can be
   * compared against the result the same way the write methods compare.
   */
  protected synchronized int getEntryListLevel(String pCdList, String pCdEntry) {
    EPList vList = fLists.get(pCdList);
    if (vList == null) {
      return LEVEL_AUTHORITY_NONE;
    }
    EntryList vEntry = vList.get(pCdEntry);
    // Si entry absent -> LEVEL_AUTHORITY_NONE, si entry non absent -> level
    return vEntry == null ? LEVEL_AUTHORITY_NONE : vEntry.fLevel;
  }

  /**
   * Not synchronized itself; in this class it is called only from synchronized methods.
   */
  protected EPList getListEntries(String pCdList) {
    return fLists.get(pCdList);
  }

  protected synchronized boolean hasRoles() {
    return !fRoles.isEmpty();
  }
  
  protected synchronized int getRolePriority(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fPriority:0;
  }
  
  protected synchronized int getRolePriorityLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fPriorityLevel:LEVEL_AUTHORITY_NONE;
  }
  
  protected synchronized String getRoleSuperRole(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fSuperRole:null;
  }
  
  protected synchronized int getRoleSuperRoleLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fSuperRoleLevel:LEVEL_AUTHORITY_NONE;
  }
  
  public synchronized String getRoleSetPerm(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fSetPerm:null;
  }
  
  protected synchronized int getRoleSetPermLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null?vRole.fSetPermLevel:LEVEL_AUTHORITY_NONE;
  }
  
  /**
   * Returns unknown for a missing role or a missing permission, which hasPermission treats as
   * "keep searching".
   */
  protected synchronized EAccess getRolePermAccess(String pRoleName, String pPermName) {
    Role vRole = fRoles.get(pRoleName);
    if (vRole == null) {
      return EAccess.unknown;
    }
    PermEntry vPermEntry = vRole.fPerms.get(pPermName);
    return vPermEntry != null?vPermEntry.fValue:EAccess.unknown;
  }
  
  protected synchronized int getRolePermLevel(String pRoleName, String pPermName) {
    Role vRole = fRoles.get(pRoleName);
    if (vRole == null) {
      return LEVEL_AUTHORITY_NONE;
    }
    PermEntry vPermEntry = vRole.fPerms.get(pPermName);
    return vPermEntry != null?vPermEntry.fLevel:LEVEL_AUTHORITY_NONE;
  }
}
