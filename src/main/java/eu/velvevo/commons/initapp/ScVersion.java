/*
 * Holds a version number of up to three dot-separated levels (major, medium, minor), with
 * comparison, prefix matching, range checks and stepping to the next or previous version. The text
 * and the numbers are cached lazily: setting text marks the numbers as not yet parsed
 * (`NOTCALCULATED`), while setting numbers nulls the text so `toString` rebuilds it. Every reader
 * of the numbers first calls `parseVersion` if needed. Missing levels sort after defined ones, so
 * a partial version such as 6 sorts after 6.1 and 6.1.2. A locked instance rejects every setter.
 */
package eu.velvevo.commons.initapp;

/**
 * Numéro de version
 *
 * Les "." séparent les différents composants pour comparer les versions.
 * 
 */
public class ScVersion implements Comparable {
  public static final String MAJOR = "major";
  public static final String MEDIUM = "medium";
  public static final String MINOR = "minor";

  /**
   * Shared empty, locked instance: any setter called on it throws `UnsupportedOperationException`.
   */
  public static final ScVersion UNDEFINED_VERSION = new ScVersion("").lock();
  // Nombre indéfini (une version partielle comme 6 est préfixe de 6.1 et de 6.1.2).
  public static final int UNDEFINED_NUMBER = -1;

  /**
   * Marks the numbers as stale against `fVersion`; each reader checks `fMajorVersion` for it and
   * parses before reading.
   */
  private static final int NOTCALCULATED = -2;
  
  protected int fMajorVersion = UNDEFINED_NUMBER;
  protected int fMediumVersion = UNDEFINED_NUMBER;
  protected int fMinorVersion = UNDEFINED_NUMBER;
  /**
   * Text of the minor level as read from the string, which `toString` uses instead of the int when
   * rebuilding.
   */
  protected String fMinorVersionStr = null;
  /**
   * Null means the text must be rebuilt from the numbers by `toString`; an empty string means
   * undefined.
   */
  protected String fVersion = "";
  /**
   * Set only by `lock`, which has no counterpart, so a locked instance stays locked.
   */
  protected boolean fLocked = false;

  public ScVersion() {
  }

  public ScVersion(String pVersion) {
    setVersion(pVersion);
  }

  /**
   * Copies through the text, so the copy is unlocked and parses lazily on its own.
   */
  public ScVersion(ScVersion pFrom) {
    setVersion(pFrom.toString());
  }

  public void setVersionUndefined() {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Stored as already parsed, so no later parse is needed.
    fMajorVersion = fMediumVersion = fMinorVersion = UNDEFINED_NUMBER;
    fMinorVersionStr = null;
    fVersion = "";
  }

  public void setVersion(String pVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Parsing is deferred until a number is read; null text is stored as empty, which parses to
    // undefined.
    fMajorVersion = NOTCALCULATED;
    fVersion = (pVersion == null) ? "" : pVersion;
  }

  public void setVersion(int pMajorVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Negative or zero input gives 0; lower levels become undefined, and the null text forces
    // `toString` to rebuild, e.g. 6 gives "6".
    fMajorVersion = (pMajorVersion > 0) ? pMajorVersion : 0;
    fMediumVersion = fMinorVersion = UNDEFINED_NUMBER;
    fMinorVersionStr = null;
    fVersion = null;
  }

  public void setVersion(int pMajorVersion, int pMediumVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = (pMajorVersion > 0) ? pMajorVersion : 0;
    fMediumVersion = (pMediumVersion > 0) ? pMediumVersion : 0;
    fMinorVersion = UNDEFINED_NUMBER;
    fMinorVersionStr = null;
    fVersion = null;
  }

  public void setVersion(int pMajorVersion, int pMediumVersion, int pMinorVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = (pMajorVersion > 0) ? pMajorVersion : 0;
    fMediumVersion = (pMediumVersion > 0) ? pMediumVersion : 0;
    fMinorVersion = (pMinorVersion > 0) ? pMinorVersion : 0;
    // Built from the clamped value, so -3 is stored and printed as "0".
    fMinorVersionStr = String.valueOf(fMinorVersion);
    fVersion = null;
  }

  public ScVersion setZeroToUndefinedNumbers() {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Fills only the undefined levels with 0, e.g. "6" becomes 6.0.0 and "6.1" becomes 6.1.0; a
    // full version is left as is.
    if (getMajorVersion() == UNDEFINED_NUMBER) {
      fMajorVersion = fMediumVersion = fMinorVersion = 0;
      fMinorVersionStr = "0";
      fVersion = null;
    } else if (getMediumVersion() == UNDEFINED_NUMBER) {
      fMediumVersion = fMinorVersion = 0;
      fMinorVersionStr = "0";
      fVersion = null;
    } else if (getMinorVersion() == UNDEFINED_NUMBER) {
      fMinorVersion = 0;
      fMinorVersionStr = "0";
      fVersion = null;
    }
    return this;
  }

  public boolean isLocked() {
    return fLocked;
  }

  /**
   * Only the setters check the lock; getters may still parse and fill the caches of a locked
   * instance.
   */
  public ScVersion lock() {
    fLocked = true;
    return this;
  }

  @Override
  public int compareTo(Object pVersion) {
    if (pVersion == null) {
      return 1;
    }
    // Any argument that is not an `ScVersion` fails here with `ClassCastException`; null was
    // handled above and sorts first.
    ScVersion vOther = (ScVersion) pVersion;
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    if (vOther.fMajorVersion == NOTCALCULATED) {
      vOther.parseVersion();
    }

    // Both sides are parsed before this check, so an identical instance still gets its numbers
    // computed.
    if (this == pVersion) {
      return 0;
    } else if (fMajorVersion == UNDEFINED_NUMBER && vOther.fMajorVersion >= 0) { // je suis undefined, pas "other" : undefined est après toute version définie
      return 1;
    } else if (fMajorVersion >= 0 && vOther.fMajorVersion == UNDEFINED_NUMBER) {
      return -1;
    } else if (fMajorVersion > vOther.fMajorVersion) {
      return 1;
    } else if (fMajorVersion < vOther.fMajorVersion) {
      return -1;
    }

    // Reached only with equal majors; e.g. 6 against 6.1 returns 1 here, since the missing medium
    // sorts after 1.
    if (fMediumVersion == UNDEFINED_NUMBER && vOther.fMediumVersion >= 0) { // je suis undefined, pas "other" : undefined est après toute version définie
      return 1;
    } else if (fMediumVersion >= 0 && vOther.fMediumVersion == UNDEFINED_NUMBER) {
      return -1;
    } else if (fMediumVersion > vOther.fMediumVersion) {
      return 1;
    } else if (fMediumVersion < vOther.fMediumVersion) {
      return -1;
    }
    
    // Reached only when major and medium match; when both sides lack a level, the equal -1 values
    // fall through to 0.
    if (fMinorVersion == UNDEFINED_NUMBER && vOther.fMinorVersion >= 0) { // je suis undefined, pas "other" : undefined est après toute version définie
      return 1;
    } else if (fMinorVersion >= 0 && vOther.fMinorVersion == UNDEFINED_NUMBER) {
      return -1;
    } else if (fMinorVersion > vOther.fMinorVersion) {
      return 1;
    } else if (fMinorVersion < vOther.fMinorVersion) {
      return -1;
    }
    
    return 0;
  }

  @Override
  public boolean equals(Object pVersion) {
    if (!(pVersion instanceof ScVersion)) {
      return false;
    } else {
      if (fMajorVersion == NOTCALCULATED) {
        parseVersion();
      }
      ScVersion vOther = (ScVersion) pVersion;
      if (vOther.fMajorVersion == NOTCALCULATED) {
        vOther.parseVersion();
      }
      // Compares only the parsed numbers, so "6.1.05" equals "6.1.5" even though the texts differ.
      return (fMajorVersion == vOther.fMajorVersion && fMediumVersion == vOther.fMediumVersion && fMinorVersion == vOther.fMinorVersion);
    }
  }

  @Override
  public int hashCode() {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    // Uses the same three numbers as `equals`, so equal versions hash alike; undefined levels add
    // -1 shifted.
    return (fMajorVersion << 20) + (fMediumVersion << 10) + fMinorVersion;
  }

  public boolean isUndefined() {
    return getMajorVersion() == UNDEFINED_NUMBER;
  }

  public boolean isPartiallyUndefined() {
    // True for any version lacking its minor level, including a fully undefined one.
    return getMinorVersion() == UNDEFINED_NUMBER;
  }

  /**
   * An undefined level matches anything below it: 6 is a prefix of 6.1.2, 6.1 is not a prefix of
   * 6.2, and an undefined version is a prefix of every version.
   */
  public boolean isPrefixOf(ScVersion pVersion) {
    if (pVersion == null) {
      return false;
    }
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    if (pVersion.fMajorVersion == NOTCALCULATED) {
      pVersion.parseVersion();
    }
    if (fMajorVersion == UNDEFINED_NUMBER) {
      return true;
    } else if (fMajorVersion != pVersion.fMajorVersion) {
      return false;
    }
    
    if (fMediumVersion == UNDEFINED_NUMBER) {
      return true;
    } else if (fMediumVersion != pVersion.fMediumVersion) {
      return false;
    }
    
    if (fMinorVersion == UNDEFINED_NUMBER) {
      return true;
    } else if (fMinorVersion != pVersion.fMinorVersion) {
      return false;
    }

    return true; // tous nombres identiques
  }

  /**
   * Vérifie si cette version (this) est comprise entre pMinVersion et pMaxVersion (bornes incluses, null = pas de borne).
   */
  public boolean isContainedIn(ScVersion pMaxVersion, ScVersion pMinVersion) {
    // Reference check: both null means no bounds; the same bound on both sides means a prefix
    // match, e.g. bound 6 accepts 6.4.1.
    if (pMaxVersion == pMinVersion) {
      if (pMaxVersion == null) {
        return true;
      }
      // bornes identiques : cette version doit commencer par la borne
      return pMaxVersion.isPrefixOf(this);
    }
    // Because partial versions sort after their longer forms, a max of 6 still accepts 6.3.
    if (pMaxVersion != null && pMaxVersion.compareTo(this) < 0) {
      return false;
    }
    if (pMinVersion != null) {
      // Prefix first, since 6.1 sorts before a min of 6 yet should be accepted by it.
      if (pMinVersion.isPrefixOf(this)) {
        return true;
      }
      return pMinVersion.compareTo(this) <= 0;
    }
    return true;
  }

  public int getMajorVersion() {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMajorVersion;
  }

  public void setMajorVersion(int pMajorVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = pMajorVersion;
    fVersion = null;
  }

  public int getMediumVersion() {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMediumVersion;
  }

  public void setMediumVersion(int pMediumVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMediumVersion = pMediumVersion;
    // When the major is undefined or its text is still unparsed, it is set to 0 without parsing,
    // so the rebuilt text starts with a number.
    if (fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED) {
      fMajorVersion = 0;
    }
    fVersion = null;
  }
  
  public int getMinorVersion() {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMinorVersion;
  }

  public String getMinorVersionStr() {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMinorVersionStr;
  }

  public void setMinorVersion(int pMinorVersion) {
    if (fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMinorVersion = pMinorVersion;
    fMinorVersionStr = String.valueOf(pMinorVersion);
    // Lower levels are forced to 0 so the rebuilt text has all three levels, e.g. minor 4 on an
    // undefined version gives "0.0.4".
    if (fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED) {
      fMajorVersion = 0;
    }
    if (fMediumVersion == UNDEFINED_NUMBER) {
      fMediumVersion = 0;
    }
    fVersion = null;
  }
  
  protected void parseVersion() {
    fMajorVersion = fMediumVersion = fMinorVersion = UNDEFINED_NUMBER;
    fMinorVersionStr = null;
    // Also reached when a setter nulled the text and then the numbers were marked stale; the
    // result is undefined.
    if (fVersion == null || fVersion.length() == 0) {
      fVersion = "";
      return;
    }

    // Splits on the first two dots only; "6.1.2" gives 6, 1, 2 and "6.1" gives 6, 1 with the minor
    // left undefined.
    int vIdx = fVersion.indexOf('.');
    if (vIdx < 0) {
      try {
        fMajorVersion = Integer.parseInt(fVersion);
      } catch (NumberFormatException ex) {
        fVersion = "";
      }
      return;
    }
    // On any parse failure the text becomes empty, but the levels already parsed keep their
    // values.
    try {
      fMajorVersion = Integer.parseInt(fVersion.substring(0, vIdx));
    } catch (NumberFormatException ex) {
      fVersion = "";
      return;
    }
    // Medium
    int vIdx2 = fVersion.indexOf('.', ++vIdx);
    if (vIdx2 < 0) {
      try {
        fMediumVersion = Integer.parseInt(fVersion.substring(vIdx));
      } catch (NumberFormatException ex) {
        fVersion = "";
      }
      return;
    }
    try {
      fMediumVersion = Integer.parseInt(fVersion.substring(vIdx, vIdx2));
    } catch (NumberFormatException ex) {
      fVersion = "";
      return;
    }
    // Minor
    try {
      // Everything after the second dot is the minor text, which is kept as is for `toString`.
      fMinorVersionStr = fVersion.substring(vIdx2 + 1);
      fMinorVersion = Integer.parseInt(fMinorVersionStr);
    } catch (NumberFormatException ex) {
      fVersion = "";
    }
  }

  @Override
  public String toString() {
    if (fVersion == null) {
      // Stops at the first undefined level, so 6 with medium undefined gives "6" and a minor is
      // printed only if its text is set.
      StringBuffer vBuff = new StringBuffer(12);
      if (fMajorVersion != UNDEFINED_NUMBER) {
        vBuff.append(fMajorVersion);
        if (fMediumVersion != UNDEFINED_NUMBER) {
          vBuff.append('.');
          vBuff.append(fMediumVersion);
          if (fMinorVersionStr != null) {
            vBuff.append('.');
            vBuff.append(fMinorVersionStr);
          }
        }
      }
      fVersion = vBuff.toString();
    }
    return fVersion;
  }

  public String toLocalPath(String pPrefix, String pSuffix) {
    if (fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    // Levels become path segments, e.g. prefix "a", 6.1.2, suffix "b" gives "a/6/1/2/b"; undefined
    // levels are skipped.
    StringBuffer vBuff = new StringBuffer(8 + ((pPrefix != null) ? pPrefix.length() : 0) + ((pSuffix != null) ? pSuffix.length() : 0));
    if (pPrefix != null) {
      vBuff.append(pPrefix);
      vBuff.append('/');
    }
    if (fMajorVersion != UNDEFINED_NUMBER) {
      vBuff.append(fMajorVersion);
    }
    if (fMediumVersion != UNDEFINED_NUMBER) {
      vBuff.append('/');
      vBuff.append(fMediumVersion);
    }
    if (fMinorVersion != UNDEFINED_NUMBER) {
      vBuff.append('/');
      vBuff.append(fMinorVersion);
    }
    if (pSuffix != null) {
      vBuff.append('/');
      vBuff.append(pSuffix);
    }
    return vBuff.toString();
  }

  public ScVersion restrictForMax(ScVersion pVers) {
    // Returns the lower of the two; this is returned if `pVers` is null, since null sorts first.
    return (this.compareTo(pVers) > 0) ? pVers : this;
  }

  public ScVersion restrictForMin(ScVersion pVers) {
    // A prefix bound keeps this: with this 6.1 and bound 6, comparison alone would return 6
    // because 6 sorts after 6.1.
    if (pVers.isPrefixOf(this)) {
      return this;
    }
    return (this.compareTo(pVers) < 0) ? pVers : this;
  }

  public ScVersion getNextVersion() {
    ScVersion vResult = new ScVersion();
    // Missing levels become 0 and the minor is at least 1: 6.1.2 gives 6.1.3, 6 gives 6.0.1,
    // undefined gives 0.0.1.
    vResult.setVersion(Math.max(this.getMajorVersion(), 0), Math.max(this.getMediumVersion(), 0), Math.max(this.getMinorVersion() + 1, 1));
    return vResult;
  }

  public ScVersion getPreviousVersion() {
    ScVersion vResult = new ScVersion();
    if (this.getMajorVersion() == UNDEFINED_NUMBER) {
      return vResult;
    }
    if (this.getMediumVersion() == UNDEFINED_NUMBER) {
      // "6" gives "5", "0" gives undefined.
      if (this.getMajorVersion() > 0) vResult.setVersion(this.getMajorVersion() - 1);
      return vResult;
    }
    if (this.getMinorVersion() == UNDEFINED_NUMBER) {
      // 6.2 gives 6.1, 6.0 gives 5.
      if (this.getMediumVersion() > 0) vResult.setVersion(this.getMajorVersion(), this.getMediumVersion() - 1);
      else if (this.getMajorVersion() > 0) vResult.setVersion(this.getMajorVersion() - 1);
      return vResult;
    }
    // A zero minor steps back to the shorter form: 6.2.0 gives 6.1, 6.0.0 gives 5.
    if (this.getMinorVersion() == 0) {
      if (this.getMediumVersion() == 0) {
        if (this.getMajorVersion() == 0) {
          return vResult; // 0 -> undefined;
        }
        vResult.setVersion(this.getMajorVersion() - 1);
        return vResult;
      } else {
        vResult.setVersion(this.getMajorVersion(), this.getMediumVersion() - 1);
        return vResult;
      }
    }
    // Plain decrement of the minor, e.g. 6.1.3 gives 6.1.2.
    vResult.setVersion(this.getMajorVersion(), this.getMediumVersion(), this.getMinorVersion() - 1);
    return vResult;
  }

}
