/*
 * Turns the SAX events of an extpoints XML document into calls on an ExtPoints instance, which
 * must be set before parsing starts. A pref or entryList element is stored at its start when its
 * value comes from the value attribute, either as a string or through a String constructor of the
 * class named by type. When type names an IObjectLoader, the loader is attached to the reader and
 * its object is stored at the element's end. Text inside rolesJson is buffered by characters and
 * parsed as JSON at its end into role configs. Level, codes and sort key are kept in fields
 * between an element's start and end callbacks.
 */
package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse le fichier d'extpoints au format XML et le charge dans une structure d'ExtPoints.
 *
 */
public class ExtPointsSaxHandler extends FragmentSaxHandlerBase {
  protected ExtPoints fExtPoints;
  protected StringBuilder fStrBuilder;
  protected int fDefaultLevelAuthority = 1; // niveau utilisé si l'élément ne précise pas levelAuthority
  protected int fLevelAuthority = 1; // niveau d'autorité de l'élément en cours
  /**
   * This and the next three fields are set at an element's start and read at its end, so a
   * loader's value is stored with that element's attributes.
   */
  protected String fCode;
  protected String fCodeList;
  protected float fSortKey;
  protected boolean fOverwriteParent;

  /**
   * Non-null only while an element whose type is an IObjectLoader is open; it is cleared at that
   * element's end.
   */
  protected IObjectLoader<?> fValueLoader;

  
  public ExtPointsSaxHandler() {}
  
  public ExtPointsSaxHandler(ExtPoints pExtPoints) {
    fExtPoints = pExtPoints;
  }
  
  public void setExtPoints(ExtPoints pExtPoints) {
    fExtPoints = pExtPoints;
  }
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "pref") {
      parseCommonAttributes(pAttributes);
      fCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      if (vType == null) {
        // Without a type, the raw value attribute is stored as a String, or null when the
        // attribute is absent.
        String vValue = pAttributes.getValue("value");
        fExtPoints.setPref(fCode, fLevelAuthority, vValue, fOverwriteParent);
      } else {
        // The class named by type is loaded; an IObjectLoader implementation is built with its
        // no-argument constructor and takes over parsing of the element's content.
        Class vClass = ClassLoading.forName(vType);
        // support de parsing personnalisé sur certain types...
        if (IObjectLoader.class.isAssignableFrom(vClass)) {
          fValueLoader = (IObjectLoader) vClass.getDeclaredConstructor().newInstance();
          fValueLoader.setContext(fContext);
          fValueLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        } else {
          String vValue = pAttributes.getValue("value");
          // Any other class needs a public constructor taking one String: type java.lang.Integer
          // with value "5" stores the Integer 5.
          fExtPoints.setPref(fCode, fLevelAuthority, vClass.getConstructor(String.class).newInstance(vValue), fOverwriteParent);        
        }
      }
    } else if (pLocalName == "entryList") {
      parseCommonAttributes(pAttributes);
      fCodeList = pAttributes.getValue("listCode");
      fCode = pAttributes.getValue("entryCode");
      // An absent or empty sortKey gives 0 and "2.5" gives 2.5f; a non-numeric value throws
      // NumberFormatException.
      String vSortKey = pAttributes.getValue("sortKey");
      if (vSortKey != null && vSortKey.length() > 0) {
        fSortKey = Float.parseFloat(vSortKey);
      } else {
        fSortKey = 0;
      }
      String vType = pAttributes.getValue("type");
      if (vType == null) {
        String vValue = pAttributes.getValue("value");
        fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, vValue, fSortKey, fOverwriteParent);
      } else {
        Class vClass = ClassLoading.forName(vType);
        // support de parsing personnalisé sur certain types...
        if (IObjectLoader.class.isAssignableFrom(vClass)) {
          fValueLoader = (IObjectLoader) vClass.getDeclaredConstructor().newInstance();
          fValueLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        } else {
          String vValue = pAttributes.getValue("value");
          fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, vClass.getConstructor(String.class).newInstance(vValue), fSortKey, fOverwriteParent);
        }
      }
    } else if (pLocalName == "rolesJson") {
      parseCommonAttributes(pAttributes);
      // Starts buffering; characters appends to this builder from here on.
      fStrBuilder = new StringBuilder(256);
    } else if (pLocalName == "extPoints") {
      // Affects only elements that come after this one and have no levelAuthority of their own.
      String vVal = pAttributes.getValue("defaultLevelAuthority");
      if (vVal != null) {
        fDefaultLevelAuthority = Integer.parseInt(vVal);
      }
    }
    return false;
  }
  
  /**
   * Both fields are reset for every element, so an earlier element's level or flag never carries
   * over.
   */
  protected void parseCommonAttributes(Attributes pAttributes) {
    // niveau d'autorité de l'élément, sinon niveau par défaut
    String vVal = pAttributes.getValue("levelAuthority");
    if (vVal != null) {
      fLevelAuthority = Integer.parseInt(vVal);
    } else {
      fLevelAuthority = fDefaultLevelAuthority;
    }
    fOverwriteParent = Options.isTrue(pAttributes.getValue("overwriteParent"));
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    if (fStrBuilder != null) {
      fStrBuilder.append(ch, start, length);
    }
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The loader's object is stored at the end of its own element only; later elements store
    // their own values.
    if (fValueLoader != null) {
      if (pLocalName == "pref") {
        fExtPoints.setPref(fCode, fLevelAuthority, fValueLoader.getLoadedObject(), fOverwriteParent);
      } else if (pLocalName == "entryList") {
        fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, fValueLoader.getLoadedObject(), fSortKey, fOverwriteParent);
      }
      fValueLoader = null;
    }
    
    try {
      if (pLocalName == "rolesJson") {
        // Empty text registers no role. A JSON array yields one role config per element, and a
        // single object yields one config.
        if (fStrBuilder.length() > 0) {
          Object vJson = new JsonParser().parseValue(fStrBuilder);
          if (vJson instanceof Collection) {
            for (Object vRole : (Collection<?>) vJson) {
              fExtPoints.addRolePermList(obj2RoleConfig(vRole), fLevelAuthority, fOverwriteParent);
            }
          } else {
            fExtPoints.addRolePermList(obj2RoleConfig(vJson), fLevelAuthority, fOverwriteParent);
          }
        }
      }
    } catch (Exception e) {
      // The buffered text is logged with the exception, which is rethrown so the parse fails.
      LogMgr.addMessage(e, "Parsing json roles failed : " + fStrBuilder);
      throw e;
    }
  }

  
  /**
   * Maps a JSON object with keys role, priority, superRole, deny, allow, erase and setPerm onto a
   * RoleConfig, and returns null for non-map input. Absent keys leave the RoleConfig fields at
   * their defaults. Casts require priority to parse as an Integer and the three permission lists
   * as lists of strings.
   */
  protected RoleConfig obj2RoleConfig(Object pObject) {
    if (!(pObject instanceof Map)) {
      return null;
    }
    Map<String, Object> vMap = (Map<String, Object>) pObject;
    RoleConfig vResult = new RoleConfig();
    vResult.fName = vMap.get("role").toString();
    Object vPriority = vMap.get("priority");
    if (vPriority != null) {
      vResult.fPriority = (Integer) vPriority;
    }
    Object vSuperRole = vMap.get("superRole");
    if (vSuperRole != null) {
      vResult.fSuperRole = (String) vSuperRole;
    }
    Object vDeny = vMap.get("deny");
    if (vDeny != null) {
      vResult.fDeny = (List<String>) vDeny;
    }
    Object vAllow = vMap.get("allow");
    if (vAllow != null) {
      vResult.fAllow = (List<String>) vAllow;
    }
    Object vErase = vMap.get("erase");
    if (vErase != null) {
      vResult.fErase = (List<String>) vErase;
    }
    Object vSetPerm = vMap.get("setPerm");
    if (vSetPerm != null) {
      vResult.fSetPerm = (String) vSetPerm;
    }
    return vResult;
  }
  
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The clone gets no buffer of its own, so it never appends to the original's rolesJson text.
    ExtPointsSaxHandler vClone = (ExtPointsSaxHandler) super.clone();
    vClone.fStrBuilder = null;
    return vClone;
  }
}
