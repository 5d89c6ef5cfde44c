package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.WinRegistry;

import java.util.Map;

/**
 * Utilitaire pour la manipulation de propriétés.
 */
public class SystemPropsParser { 
  /*
   * @see {@link #replaceProps(String, Map)}
   */
  public static String replaceProps(String pSrc) {
    // Without contextual props only SystemProps is consulted.
    return replaceProps(pSrc, null);
  }

  /**
   * Remplace les propriétés entre <code>{...}</code> par leur valeur : soit contenu à la clé de la Map de pContextualProps, soit sysProps. 
   * <br> De plus, si la clef commence par $, cela signifie qu'il faut aller lire la valeur dans la base de registre sur Windows.
   * <br> pSrc peut être null.
   */
  @SuppressWarnings("unchecked")
  public static String replaceProps(String pSrc,  Map<String, Object> pContextualProps) {
    StringBuilder vRes = null;
    if (pSrc != null) {
      int vIdx = pSrc.indexOf('{');
      if (vIdx >= 0) {
        vRes = new StringBuilder(pSrc.length() + 128);
        int vIdxEnd = -1;
        while(vIdx >= 0) {
          if(vIdx > vIdxEnd + 1) {
            // Copies the literal text between the previous '}' and this '{'.
            vRes.append(pSrc,vIdxEnd+1,vIdx);
          }
          vIdxEnd = pSrc.indexOf('}', vIdx+1);
          if(vIdxEnd < 0) { // pas de }, il n'y a pas de fin, donc on bloque, et on sort.
            // With no closing '}', the final append copies the text from this '{' onward
            // unchanged: "a{b" stays "a{b".
            vIdxEnd = vIdx-1;
            break;
          }
          // The key runs to the first '}', so "{a{b}" gives the key "a{b".
          String vKey = pSrc.substring(vIdx+1, vIdxEnd);
          Object vValue = null;
          if(vKey.startsWith("$")) {
            int vHKeyIdx = vKey.indexOf("\\");
            int vValueIdx = vKey.lastIndexOf("\\\\");
            try {
              // "{$H\a\b\\v}" reads hive "H", key "a\b", value "v". Without a double backslash the
              // value name is "". Without any backslash substring throws; the exception is logged
              // and the key is kept.
              String vHKey = vKey.substring(1, vHKeyIdx);
              String vRegKey = vKey.substring(vHKeyIdx + 1, vValueIdx > 0 ? vValueIdx : vKey.length());
              String vRegValue = vValueIdx > 0 ? vKey.substring(vValueIdx + 2) : "";
              vValue = WinRegistry.readString(vHKey, vRegKey, vRegValue);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          } else {
            
            // Contextual values take priority over system properties.
            if(pContextualProps != null) {
              vValue = pContextualProps.get(vKey);
              if(vValue == null) {
                vValue = SystemProps.getProperty(vKey);
              }
            } else {
              vValue = SystemProps.getProperty(vKey);              
            }
          }
          
          if(vValue == null) {
            // The braces are dropped: "x{foo}y" becomes "xfooy".
            vRes.append(vKey); // on conserve la clé
          }else {
            // Values are expanded again, so placeholders inside a value are also replaced.
            vRes.append(replaceProps(vValue.toString(), pContextualProps));
          }
          vIdx = pSrc.indexOf('{', vIdxEnd+1);
        }
        vRes.append(pSrc.substring(vIdxEnd+1, pSrc.length()));
      }
    }
    return (vRes != null) ? vRes.toString() : pSrc;
  }
  /**
   * Remplace les propriétés entre <code>{...}</code> de toutes les valeurs String de la Map `pSrc` (et des Maps imbriquées) par leur valeur : soit contenu à la clé de la Map de pContextualProps, soit sysProps.<br>
   * Ne fait rien si pSrc ou pContextualProps est null.<br>
   */
  @SuppressWarnings("unchecked")
  public static void replaceProps(Map<String, Object> pSrc, Map<String, Object> pContextualProps) {
    // Unlike the String version, a null pContextualProps does nothing here, with no system
    // property fallback.
    if(pSrc != null && pContextualProps != null) {
      // Replacing the value of an existing key is not a structural change, so iterating keySet
      // stays valid. Nested maps are assumed to have String keys.
      for(String vKey : pSrc.keySet()) {
        if(pSrc.get(vKey) instanceof String) {
          pSrc.replace(vKey, replaceProps((String) pSrc.get(vKey), pContextualProps));
        } else if(pSrc.get(vKey) instanceof Map) {
          replaceProps((Map<String, Object>) pSrc.get(vKey), pContextualProps);
        }
      }
    }
  }
}
