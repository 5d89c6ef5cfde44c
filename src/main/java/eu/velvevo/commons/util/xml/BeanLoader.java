/*
 * Builds an object graph from SAX events, using a stack of half-built objects. Each parent on the
 * stack is paired with the property it is waiting to fill. Bean, list and loader elements push a
 * new current object, and property and value elements name the target and supply values. When an
 * element ends, the finished object is popped and passed to setValue, which writes it into the
 * parent's pending property or adds it to the parent collection. Objects carrying an id are
 * registered in the init-properties map, where later refId attributes look them up.
 */
package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.xml.utils.SaxAttributes;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class BeanLoader<O> extends FragmentSaxHandlerBase implements IObjectLoader<O> {

  public static final String TAG_loader = "loader";
  public static final String TAG_bean = "bean";
  public static final String TAG_property = "property";
  public static final String TAG_list = "list";

  public static final String ATT_class = "class";

  /**
   * Sentinel for a value that must be written to a property as null; setValue swaps it for null
   * before calling the setter.
   */
  protected static Object NULL = new Object();

  /**
   * Parallel stacks: each saved parent object sits at the same depth as the property name it was
   * waiting on when a child was pushed.
   */
  protected ArrayDeque<Object> fStackObjects = new ArrayDeque<Object>();
  protected ArrayDeque<String> fStackProp = new ArrayDeque<String>();

  protected Object fCurrentObject;
  protected BeanInfo fCurrentBeanInfo;
  /**
   * An empty string means no pending property, so setValue adds the value to a collection instead
   * of calling a setter.
   */
  protected String fCurrentProp = "";

  protected boolean fCatchText;
  protected String fCurrentText;

  /**
   * Id registry, created lazily; only used when the superclass supplies no init-properties map.
   */
  protected Map<String, Object> fMapIds;

  /** Sub-loader of the current loader element, with its attributes: its object is pushed at the element's end. */
  protected IObjectLoader<?> fLoaderPending;
  protected Attributes fLoaderAtts;

  @SuppressWarnings("unchecked")
  @Override
  public O getLoadedObject() {
    return (O) fCurrentObject;
  }

  /**
   * Pushes an existing object as the starting current object, optionally registering it under pId
   * so refId attributes can reach it.
   */
  public BeanLoader<O> setRootObject(Object pRoot, @Nullable String pId) {
    SaxAttributes vAtts;
    if (pId != null) {
      vAtts = new SaxAttributes(1);
      vAtts.add("id", pId);
    } else {
      vAtts = SaxAttributes.NONE;
    }
    pushObject(pRoot, vAtts);
    return this;
  }

  /**
   * Sets one property on the current object from code, wrapping any checked reflection or
   * conversion exception in TunneledException.
   */
  public void setProperty(@NotNull String pKey, @Nullable Object pValue) {
    try {
      fCurrentProp = pKey;
      setValue(pValue);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // A property element only names the target, unless one of its attributes supplies the value
    // directly; otherwise a nested value, bean or list element fills it later.
    if (pLocalName == TAG_list) {
      pushObject(new ArrayList<>(), pAttributes);
    } else if (pLocalName == TAG_property) {
      fCurrentProp = pAttributes.getValue("name");
      trySetValue(pAttributes);
    } else if (pLocalName == "value") {
      if (!trySetValue(pAttributes)) {
        startCatchText();
      }
    } else {
      String vLocalName = pLocalName;

      // A root element of any name counts as a bean when it has a class attribute, or as a loader
      // when it has a type attribute.
      if (isRootElt()) {
        if (pAttributes.getValue(ATT_class) != null) {
          vLocalName = TAG_bean;
        } else if (pAttributes.getValue("type") != null) {
          vLocalName = TAG_loader;
        }
      }
      if (vLocalName == TAG_bean) {
        pushObject(ClassLoading.forName(replaceSystemProps(pAttributes.getValue(ATT_class))).getDeclaredConstructor().newInstance(), pAttributes);
      } else if (vLocalName == TAG_loader) {
        IObjectLoader<?> vLoader = (IObjectLoader<?>) ClassLoading.forName(replaceSystemProps(pAttributes.getValue("type"))).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        // The sub-loader receives the element's SAX events and its result is pushed like a bean
        // once it has read them, at the element's end.
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        fLoaderPending = vLoader;
        fLoaderAtts = new AttributesImpl(pAttributes);
      }
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The sub-loader's result is pushed here and, for a loader element, popped at once below,
    // which assigns it to the parent just like a bean.
    if (fLoaderPending != null) {
      pushObject(fLoaderPending.getLoadedObject(), fLoaderAtts);
      fLoaderPending = null;
    }
    if (pLocalName == "value") {
      if (fCatchText) {
        setValue(endCatchText());
      }
    } else if (pLocalName == TAG_list || pLocalName == TAG_bean || pLocalName == TAG_loader) {
      popObject();
    }
  }

  protected void startCatchText() {
    fCatchText = true;
    fCurrentText = null;
  }

  protected String endCatchText() {
    fCatchText = false;
    String vTxt = fCurrentText;
    fCurrentText = null;
    return vTxt;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (!fCatchText) {
      return;
    }
    // SAX may split one text node across several calls, so chunks are joined; an empty value
    // element leaves null.
    if (fCurrentText == null) {
      fCurrentText = new String(pCh, pStart, pLength);
    } else {
      fCurrentText = fCurrentText.concat(new String(pCh, pStart, pLength));
    }
  }

  /**
   * Attribute precedence is value, then system-props, then refId, then static-field. Returning
   * false tells a value element to read its text content instead.
   */
  protected boolean trySetValue(Attributes pAttributes) throws Exception {
    String vValue;
    if ((vValue = pAttributes.getValue("value")) != null) {
      setValue(vValue);
      return true;
    }
    if ((vValue = pAttributes.getValue("system-props")) != null) {
      setValue(replaceSystemProps(vValue));
      return true;
    }
    String vRefId = pAttributes.getValue("refId");
    // Returns true even when the id is unknown, so the missing reference is only logged and the
    // property is left unset.
    if (vRefId != null) {
      Object vObj = getInitProperties().get(vRefId);
      if (vObj == null) {
        LogMgr.publishTrace("refId '" + vRefId + "' not found", ILogMsg.LogType.Warning);
      } else {
        setValue(vObj);
      }
      return true;
    }
    String vStaticField = pAttributes.getValue("static-field");
    if (vStaticField != null) {
      // For "java.lang.Integer.MAX_VALUE", the class is "java.lang.Integer" and the field is
      // "MAX_VALUE". Without a dot past position 0 the attribute is ignored and false is returned.
      int vOffset = vStaticField.lastIndexOf('.');
      if (vOffset > 0) {
        String vClassName = vStaticField.substring(0, vOffset);
        String vF = vStaticField.substring(vOffset + 1);
        Class vClass = ClassLoading.forName(vClassName);
        Field vField = null;
        try {
          vField = vClass.getField(vF);
        } catch (NoSuchFieldException e) {
          // Ne rien faire
        }
        if (vField != null && Modifier.isStatic(vField.getModifiers()) && Modifier.isPublic(vField.getModifiers())) {
          setValue(vField.get(null));
          return true;
        }
        LogMgr.publishTrace("Failed to get static-field '" + vStaticField + "'.", ILogMsg.LogType.Warning);
      }
    }
    return false;
  }

  @Override
  protected Map<String, Object> getInitProperties() {
    // Ids registered by pushObject and refId lookups share the superclass map when it exists, or
    // else this loader's own map.
    Map<String, Object> vResult = super.getInitProperties();
    if (vResult != null) {
      return vResult;
    }
    if (fMapIds == null) {
      fMapIds = new HashMap<>();
    }
    return fMapIds;
  }

  /**
   * When there is no current object, nothing is saved, so the first pushed object becomes the
   * bottom of the graph.
   */
  protected void pushObject(Object pNewObj, Attributes pAttributes) {
    if (fCurrentObject != null) {
      fStackObjects.addLast(fCurrentObject);
      fStackProp.addLast(fCurrentProp);
    }
    fCurrentObject = pNewObj;
    fCurrentProp = "";
    fCurrentBeanInfo = null;
    String vId = pAttributes.getValue("id");
    if (vId != null) {
      getInitProperties().put(vId, fCurrentObject);
    }
  }

  /**
   * Example: A holds pending property "b" when B is pushed. Popping B restores A and "b", then
   * setValue(B) calls A.setB(B). Popping the last object leaves null as current, so setValue makes
   * that object the loaded result.
   */
  protected void popObject() throws Exception {
    Object vObjToSet = fCurrentObject;
    fCurrentObject = fStackObjects.pollLast();
    fCurrentBeanInfo = null;
    fCurrentProp = fStackProp.pollLast();
    setValue(vObjToSet);
  }

  protected BeanInfo getBeanInfo() throws Exception {
    if (fCurrentBeanInfo == null) {
      // Cached per current object; pushObject and popObject reset it whenever the current object
      // changes.
      fCurrentBeanInfo = Introspector.getBeanInfo(fCurrentObject.getClass());
    }
    return fCurrentBeanInfo;
  }

  protected void setValue(Object pObject) throws Exception {
    // No current object: the value becomes the result returned by getLoadedObject.
    if (fCurrentObject == null) {
      fCurrentObject = pObject;
    } else if (fCurrentProp == "") {
      // With no pending property, a value is added only if the current object is a Collection;
      // otherwise it is silently dropped.
      if (fCurrentObject instanceof Collection) {
        ((Collection) fCurrentObject).add(pObject);
      }
    } else {
      PropertyDescriptor vProp = getCurrentProperty();
      if (vProp != null) {
        if (pObject == NULL) {
          pObject = null;
        }
        // Values whose type does not fit the setter's parameter are converted, for example the
        // text "42" for an int property.
        if (pObject != null && !vProp.getPropertyType().isAssignableFrom(pObject.getClass())) {
          pObject = convertObject(pObject, vProp.getPropertyType());
        }
        vProp.getWriteMethod().invoke(fCurrentObject, pObject);

      } else {
        LogMgr.publishTrace("Property not found : " + fCurrentProp + " in " + fCurrentObject, ILogMsg.LogType.Warning);
      }
      // The pending property is cleared after each value, so a second value without a new property
      // element goes to the collection path.
      fCurrentProp = "";
    }
  }

  protected PropertyDescriptor getCurrentProperty() throws Exception {
    BeanInfo vBI = getBeanInfo();
    for (PropertyDescriptor vProp : vBI.getPropertyDescriptors()) {
      if (vProp.getName().equals(fCurrentProp)) {
        return vProp;
      }
    }
    return null;
  }

  /**
   * Converts by way of toString. Booleans use Options.isTrue, numbers are parsed, enums must match
   * a constant name exactly, and other types need a public constructor taking one String.
   */
  protected Object convertObject(Object pObject, Class<?> pPropertyType) throws Exception {
    String vVal = pObject.toString();
    if (pPropertyType == String.class) {
      return vVal;
    }
    if (pPropertyType == Boolean.class || pPropertyType == boolean.class) {
      return Options.isTrue(vVal);
    }
    if (pPropertyType == Byte.class || pPropertyType == byte.class) {
      return Byte.parseByte(vVal);
    }
    if (pPropertyType == Short.class || pPropertyType == short.class) {
      return Short.parseShort(vVal);
    }
    if (pPropertyType == Integer.class || pPropertyType == int.class) {
      return Integer.parseInt(vVal);
    }
    if (pPropertyType == Long.class || pPropertyType == long.class) {
      return Long.parseLong(vVal);
    }
    if (pPropertyType == Float.class || pPropertyType == float.class) {
      return Float.parseFloat(vVal);
    }
    if (pPropertyType == Double.class || pPropertyType == double.class) {
      return Double.parseDouble(vVal);
    }
    if (pPropertyType == Character.class || pPropertyType == char.class) {
      // Only the first character is kept; an empty string throws StringIndexOutOfBoundsException.
      return vVal.charAt(0);
    }
    if (pPropertyType == Pattern.class) {
      return Pattern.compile(vVal);
    }
    if (pPropertyType.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>) pPropertyType, vVal);
    }
    // A list element feeding an array property is copied into a new array of the component type,
    // for example ArrayList of String into String[].
    if (pPropertyType.isArray() && pObject instanceof Collection) {
      return ((Collection) pObject).toArray((Object[]) Array.newInstance(pPropertyType.getComponentType(), ((Collection) pObject).size()));
    }
    // Fallback for types such as java.io.File; a type without a public String constructor throws
    // NoSuchMethodException.
    Constructor<?> vConstruct = pPropertyType.getConstructor(String.class);
    return vConstruct.newInstance(vVal);
  }
}
