/*
 * Reads string values from the Windows registry by reflectively calling private methods on the
 * JDK's Preferences implementation class. The static block looks those methods up once, and
 * isAvailable reports whether all three were found; readString needs that to be true. The public
 * readString maps the root name to a numeric key and to the user or system Preferences root. The
 * private readString opens the subkey, queries the value and closes the key.
 */
package eu.velvevo.commons.util.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class WinRegistry
{
  public static final String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
  public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";

  private static final Integer HKEY_CURRENT_USER_INT = 0x80000001; // Winreg.h
  private static final Integer HKEY_LOCAL_MACHINE_INT = 0x80000002; // Winreg.h

  private static final int SUCCESS = 0;
  private static final Integer KEY_READ = 0x20019; // Winnt.h STANDARD_RIGHTS_READ | KEY_QUERY_VALUE | KEY_NOTIFY | KEY_ENUMERATE_SUB_KEYS

  private static final Preferences sUserRoot = Preferences.userRoot();
  private static final Preferences sSystemRoot = Preferences.systemRoot();

  private static Method sRegOpenKey = null;
  private static Method sRegCloseKey = null;
  private static Method sRegQueryValueEx = null;
  static {
    Class<? extends Preferences> vClass = sUserRoot.getClass();
    try {
      sRegOpenKey = vClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] { long.class, byte[].class, int.class });
      sRegOpenKey.setAccessible(true);
      sRegCloseKey = vClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] { long.class });
      sRegCloseKey.setAccessible(true);
      sRegQueryValueEx = vClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { long.class, byte[].class });
      sRegQueryValueEx.setAccessible(true);
    }
    catch(Exception e) {
      // Not on Windows: isAvailable() returns false.
    }
  }

  public static boolean isAvailable()
  {
    return sRegOpenKey != null && sRegCloseKey != null && sRegQueryValueEx != null;
  }

  public static String readString(String pHKey, String pSubKey, String pValueName) throws Exception
  {
    if(pHKey.equals(HKEY_CURRENT_USER)) {
      return readString(sUserRoot, HKEY_CURRENT_USER_INT, pSubKey, pValueName);
    }
    else if(pHKey.equals(HKEY_LOCAL_MACHINE)) {
      return readString(sSystemRoot, HKEY_LOCAL_MACHINE_INT, pSubKey, pValueName);
    }
    else {
      throw new ScException("Windows registry HKEY unknown : " + pHKey);
    }
  }

  private static String readString(Preferences pRoot, Integer pHkey, String pSubKey, String pValueName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
    // The handle comes back in slot 0 and a status code in slot 1, which is checked below.
    long[] vHandles = (long[])sRegOpenKey.invoke(pRoot, new Object[] { (long)pHkey.intValue(), toCstr(pSubKey), KEY_READ });

    //    last params (0x20019) define the permissions, some resources
    //    define permissions differently (some more, some less)

    if(vHandles[1] != SUCCESS) {
      // The registry key not found.
      return null;
    }

    byte[] vVal = (byte[])sRegQueryValueEx.invoke(pRoot, new Object[] { vHandles[0], toCstr(pValueName) });
    sRegCloseKey.invoke(pRoot, new Object[] { vHandles[0] });
    // trim also drops any trailing NUL, since it strips every char up to U+0020; the bytes are
    // decoded with the default charset.
    return vVal != null ? new String(vVal).trim() : null;
  }

  // utility
  private static byte[] toCstr(String pStr)
  {
    // Each char is cut to its low 8 bits, so only chars up to U+00FF pass unchanged; "Ab" becomes
    // 65, 98, 0.
    byte[] vBytes = new byte[pStr.length() + 1];
    for(int i = 0; i < pStr.length(); i++)
      vBytes[i] = (byte)pStr.charAt(i);
    vBytes[pStr.length()] = 0; // null terminated string
    return vBytes;
  }
}
