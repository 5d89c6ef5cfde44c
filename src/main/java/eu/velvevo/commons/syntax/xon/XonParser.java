/*
 * Reads an XML encoding of JSON-like values into HashMap, ArrayList, String, Integer, Double,
 * Boolean and null. The SAX handler keeps a stack whose bottom is the root and whose top is the
 * open object or array. Start tags push containers, and end tags of scalar elements turn the
 * collected text into a value stored in the top container. A k attribute is taken as the key only
 * while no key is pending; the next value placed in an object consumes it, and a value placed in
 * an array drops it. Each parseValue overload runs a new handler over a pooled reader and returns
 * the root.
 */
package eu.velvevo.commons.syntax.xon;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XonParser {

  /**
   * Element names are compared with == against these constants, so they match only when the XML
   * reader passes these same interned String instances.
   */
  public static final String TAG_OBJECT = "o";
  public static final String TAG_ARRAY  = "a";
  public static final String TAG_FIELD  = "f";
  public static final String TAG_STRING = "s";
  public static final String TAG_NUMBER = "n";
  public static final String TAG_TRUE   = "true";
  public static final String TAG_FALSE  = "false";
  public static final String TAG_NULL   = "null";
  /**
   * Name of the key attribute, on a field element or directly on a value element.
   */
  public static final String ATT_KEY    = "k";

  public static class XonSaxHandler extends FragmentSaxHandlerBase implements IObjectLoader<Object> {
    protected StringBuilder               fSb    = new StringBuilder();
    /**
     * Bottom is the root value; above it are the open objects and arrays, innermost last.
     */
    protected ArrayList<Object>           fStack = new ArrayList<>(12);
    protected int                         fPos   = -1;
    /**
     * Key waiting for the next value stored into an object.
     */
    protected String                      fCurrentKey;

    @Override
    public Object getLoadedObject() {
      return fStack.isEmpty() ? null : fStack.get(0);
    }

    /**
     * Seeds the root with a map before parsing so top-level elements are added into it, with each
     * given attribute as an entry; it fails once the stack holds anything.
     */
    public XonSaxHandler startObject(@Nullable Attributes pAttributes) {
      if (fStack.size() > 0)
        throw new ScException("Parsing already started.");
      HashMap<String, Object> vMap = new HashMap<>();
      fStack.add(vMap);
      if (pAttributes != null) {
        for (int i = 0; i < pAttributes.getLength(); i++) {
          vMap.put(pAttributes.getQName(i), getValue(pAttributes.getValue(i)));
        }
      }
      return this;
    }

    public XonSaxHandler startArray() {
      if (fStack.size() > 0)
        throw new ScException("Parsing already started.");
      fStack.add(new ArrayList<>());
      return this;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // For <f k="x"><s>v</s></f> the field's key is pending when s starts, so any k on the inner
      // element is ignored.
      if (fCurrentKey == null)
        fCurrentKey = pAttributes.getValue(XonParser.ATT_KEY);
      if (pLocalName == XonParser.TAG_ARRAY) {
        Object vNewObj = new ArrayList<Object>();
        if (fStack.size() > 0) {
          Object vParent = fStack.get(fStack.size() - 1);
          if (vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
            // A key has no use in an array: it must not reach a later sibling.
            fCurrentKey = null;
          }
          else {
            if (fCurrentKey == null) {
              throw new ScException("Field key not defined in an object context.");
            }
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        }
        fStack.add(vNewObj);
      }
      else if (pLocalName == XonParser.TAG_OBJECT) {
        HashMap<String, Object> vNewObj = new HashMap<>();
        if (fStack.size() > 0) {
          Object vParent = fStack.get(fStack.size() - 1);
          if (vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
            // A key has no use in an array: it must not reach a later sibling.
            fCurrentKey = null;
          }
          else {
            if (fCurrentKey == null) {
              throw new ScException("Field key not defined in an object context.");
            }
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        }
        fStack.add(vNewObj);
        // The other attributes of an object element become string entries, passed through
        // getValue.
        for (int i = 0; i < pAttributes.getLength(); i++) {
          String vK = pAttributes.getQName(i);
          if (vK == XonParser.ATT_KEY)
            continue;
          vNewObj.put(vK, getValue(pAttributes.getValue(i)));
        }
      }
      else if (pLocalName == XonParser.TAG_STRING || pLocalName == XonParser.TAG_NUMBER) {
        // Text is collected from here up to the end tag through characters.
        fSb.setLength(0);
      }
      return false;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      if (pLocalName == XonParser.TAG_ARRAY || pLocalName == XonParser.TAG_OBJECT) {
        // The bottom entry is never popped, so the root stays available to getLoadedObject.
        if (fStack.size() > 1)
          fStack.remove(fStack.size() - 1);
      }
      // a field end tag carries no value
      else if (pLocalName != XonParser.TAG_FIELD) {
        Object vNewObj;
        if (pLocalName == XonParser.TAG_STRING) {
          vNewObj = getValue(fSb.toString());
        } else if (pLocalName == XonParser.TAG_NUMBER) {
          String vNum = getValue(fSb.toString());
          try {
            int vNumLength = vNum.length();
            // Finds the first digit; if it is a 0 followed by another digit, as in "007" or "-01",
            // the value is rejected, while "0.5" passes.
            for (int i = 0; i < vNumLength; i++) {
              char c = vNum.charAt(i);
              if (!Character.isDigit(c)) {
                continue;
              }
              if (c == '0' && vNumLength > i+1 && Character.isDigit(vNum.charAt(i+1))) {
                // leading zeros are rejected
                throw new ScException("Unsupported number format: " + vNum);
              }
              break;
            }

            double vDval = Double.parseDouble(vNum);
            // An exact int value becomes Integer, so "3" gives 3 and "2.5" gives Double 2.5;
            // "1e10" casts to 2147483647, which differs, so it stays Double 1.0E10.
            int vIval = (int) vDval;
            if (vIval == vDval) {
              vNewObj = Integer.valueOf(vIval);
            } else {
              vNewObj = Double.valueOf(vDval);
            }
          }
          catch (NumberFormatException e) {
            throw new ScException("Unsupported number format: "+ vNum);
          }
        } else {
          if (pLocalName == XonParser.TAG_TRUE) {
            vNewObj = Boolean.TRUE;
          }
          else if (pLocalName == XonParser.TAG_FALSE) {
            vNewObj = Boolean.FALSE;
          }
          else if (pLocalName == XonParser.TAG_NULL) {
            vNewObj = null;
          }
          else {
            // An unknown element, such as the wrapper of a fragment, gives no value.
            return;
          }
        }

        if (fStack.size() > 0) {
          Object vParent = fStack.get(fStack.size() - 1);
          if (vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
            // A key has no use in an array: it must not reach a later sibling.
            fCurrentKey = null;
          }
          else {
            if (fCurrentKey == null) {
              throw new ScException("Field key not defined in an object context.");
            }
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        }
        else {
          // With no container yet, a scalar becomes the root.
          fStack.add(vNewObj);
        }
      }
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      // Every call appends, and only the reset at an s or n start tag limits what a value sees.
      fSb.append(pCh, pStart, pLength);
    }

    protected String getValue(String pValue) {
      return pValue;
    }

  }

  /**
   * Overrides getValue so that string and number texts and object attribute values pass through
   * the inherited replaceSystemProps before being stored.
   */
  public static class XonReplacePropsSaxHandler extends XonSaxHandler {

    @Override
    protected String getValue(String pValue) {
      return replaceSystemProps(pValue);
    }

  }

  public Object parseValue(CharSequence pXon) {
    // Takes a reader from the pool, installs a new handler as its root handler and parses. Any
    // failure is rethrown through LogMgr.wrapMessage with the text in the message, and null is
    // returned when no value was read.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(new StringReader(pXon.toString())));
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon: " + pXon);
    }
    return vHandler.getLoadedObject();
  }

  public Object parseValue(InputStream pXon) {
    // Same as the text form, but the failure message leaves the input out.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(pXon));
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon.");
    }
    return vHandler.getLoadedObject();
  }

  public Object parseValue(Reader pXon) {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(pXon));
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon.");
    }
    return vHandler.getLoadedObject();
  }

}
