/*
 * Builds an in-memory JSON tree from SAX events over a small XML vocabulary, and writes it back
 * through a JSON serializer. The nested handler keeps a stack of open containers. Element starts
 * push a new array or JsonOM object, scalar element ends attach a value to the top container, and
 * container ends pop it, so the root stays at the bottom. A pending key, set by a k attribute or
 * an f element, is used by the next child that is attached. JsonOM itself is an ordered list of
 * entries, usually JsonField key/value pairs, written between startObject and endObject.
 */
package eu.velvevo.commons.jsonom;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Entries keep insertion order, so duplicate keys are kept and written in the order they were
 * added.
 */
public class JsonOM extends ArrayList<IJsonisable> implements IJsonisable {

  public static class JsonOMSaxHandler extends FragmentSaxHandlerBase implements IObjectLoader<Object> {
    /**
     * Text of the current s or n element; startReadChars clears it and characters fills it.
     */
    protected StringBuilder fSb = new StringBuilder();
    /**
     * Tag whose text is being captured, or null when characters are ignored.
     */
    protected String fReadCharsFor;
    /**
     * Open containers, with the root at index 0 and the innermost container at the end; pops stop
     * at size 1, so the root is never removed.
     */
    protected ArrayList<Object> fStack = new ArrayList<Object>(12);
    protected int fPos = -1;
    /**
     * Key for the next child attached; addChild resets it to null after each child.
     */
    protected String fCurrentKey;

    @Override
    public Object getLoadedObject() {
      // Because the root is never popped, this returns the whole tree, or null before any parsing
      // has begun.
      return fStack.isEmpty() ? null : fStack.get(0);
    }

    /**
     * Seeds the root as an object and must be called on an empty stack; each given attribute
     * becomes a string field of the root.
     */
    public JsonOMSaxHandler startObject(Attributes pAttributes) {
      if (fStack.size() > 0)
        throw new ScException("Parsing already started.");
      JsonOM vNewObj = new JsonOM();
      addChild(vNewObj, true);
      if (pAttributes != null)
        for (int i = 0; i < pAttributes.getLength(); i++)
          vNewObj.add(new JsonField(pAttributes.getQName(i), pAttributes.getValue(i)));
      return this;
    }

    public JsonOMSaxHandler startArray() {
      if (fStack.size() > 0)
        throw new ScException("Parsing already started.");
      addChild(new ArrayList<Object>(), true);
      return this;
    }

    /**
     * Array and Map elements for recursive parsing
     */
    protected void addChild(Object pNewObj, boolean pAddInStack) {
      if (fStack.size() > 0) {
        Object vParent = fStack.get(fStack.size() - 1);
        // JsonOM is also a Collection, so objects and arrays both land here; with a pending key
        // the child is wrapped in a JsonField, even inside a plain array.
        if (vParent instanceof Collection) { // Cas Array
          if (fCurrentKey != null)
            ((Collection) vParent).add(new JsonField(fCurrentKey, pNewObj));
          else if (vParent instanceof JsonOM)
            throw new ScException("Field key not defined in an object context.");
          else
            ((Collection) vParent).add(pNewObj);
        } else if (vParent instanceof Map) { // Cas Map
          // A Map parent needs a key, so a keyless child is rejected.
          if (fCurrentKey == null)
            throw new ScException("Field key not defined in an object context.");
          ((Map) vParent).put(fCurrentKey, pNewObj);
        }
      }
      // Scalars pass false: they hold no children, so they are attached but not pushed.
      if (pAddInStack)
        fStack.add(pNewObj);
      // Each key serves one child only.
      fCurrentKey = null;
    }

    protected void closeChildContext() {
      if (fStack.size() > 1)
        fStack.remove(fStack.size() - 1);
    }

    @Override
    protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception {
      // Stops any text capture, so the text of an s or n element is cut off when another element
      // starts inside it.
      endReadChars();
      if (pLocalName == "a") { // START ARRAY, récursif
        // A key already set by an enclosing f element takes precedence over the k attribute.
        if (fCurrentKey == null)
          fCurrentKey = pAttributes.getValue("k");
        addChild(new ArrayList<Object>(), true);
      } else if (pLocalName == "o") { // START OBJECT, récursif
        if (fCurrentKey == null)
          fCurrentKey = pAttributes.getValue("k");
        JsonOM vNewObj = new JsonOM();
        addChild(vNewObj, true);
        // Attributes other than k become string fields of the new object; for example, o with
        // k="p" and x="1" yields field p holding an object whose field x is "1".
        for (int i = 0; i < pAttributes.getLength(); i++) {
          final String vK = pAttributes.getQName(i);
          if (vK != "k")
            vNewObj.add(new JsonField(vK, pAttributes.getValue(i)));
        }
      } else if (pLocalName == "s" || pLocalName == "n") { // Start de string ou de nombre
        if (fCurrentKey == null)
          fCurrentKey = pAttributes.getValue("k");
        startReadChars(pLocalName);
      } else if (pLocalName == "f" || pLocalName == "true" || pLocalName == "false" || pLocalName == "null") { // START FIELD
        if (fCurrentKey == null)
          fCurrentKey = pAttributes.getValue("k");
      } else {
        // Unknown tags are reported as not handled by this parser.
        return false; // Tag non géré par le parser
      }
      return true;
    }

    @Override
    protected void xEndElement(final String pNamespaceURI, final String pLocalName, final String pQName) throws Exception {
      if (pLocalName == "a" || pLocalName == "o") {
        if (fStack.size() > 1)
          fStack.remove(fStack.size() - 1);
      } else if (pLocalName == "s" || pLocalName == "n" || pLocalName == "true" || pLocalName == "false" || pLocalName == "null") {
        Object vNewObj;
        if (pLocalName == "s") { // CAS STRING
          // Capture was stopped by a nested element, so the value is dropped.
          if (fReadCharsFor != "s")
            return; // Un tag non géré par le parser est remonté
          vNewObj = fSb.toString();
          endReadChars();
        } else if (pLocalName == "n") { // CAS NOMBRE
          if (fReadCharsFor != "n")
            return; // Un tag non géré par le parser est remonté
          final String vNum = fSb.toString();
          endReadChars();
          // Only the first digit and the one after it are checked: -012 throws, while 0.5 passes.
          try {
            // Refuse les nombres dont le premier chiffre est un "0" suivi d'un autre chiffre
            for (int i = 0, vNumLength = vNum.length(); i < vNumLength; i++) {
              final char c = vNum.charAt(i);
              if (Character.isDigit(c)) {
                if (c == '0' && vNumLength > i + 1 && Character.isDigit(vNum.charAt(i + 1)))
                  throw new ScException("Unsupported number format: " + vNum);
                break;
              }
            }
            // Whole values become Integer and others Double: 3.0 gives 3, 2.5 stays 2.5, and 1e10
            // casts to 2147483647, which differs from it, so it stays Double.
            final double vDval = Double.parseDouble(vNum);
            final int vIval = (int) vDval; // cast en int
            if (vIval == vDval) // Si pas de décimale cela renvoi un int
              vNewObj = vIval;
            else
              vNewObj = vDval;
          } catch (final NumberFormatException e) {
            throw new ScException("Unsupported number format: " + vNum);
          }
        } else if (pLocalName == "true")
          vNewObj = Boolean.TRUE;
        else if (pLocalName == "false")
          vNewObj = Boolean.FALSE;
        else
          vNewObj = null; // (NULL)
        addChild(vNewObj, false);
      }
    }

    @Override
    public void characters(final char pCh[], final int pStart, final int pLength) throws SAXException {
      // Only text inside an s or n element is kept; text between other elements is ignored.
      if (fReadCharsFor != null)
        fSb.append(pCh, pStart, pLength);
    }

    protected void startReadChars(final String pTarget) {
      fReadCharsFor = pTarget;
      fSb.setLength(0);
    }

    protected void endReadChars() {
      fReadCharsFor = null;
    }
  }

  @Override
  public boolean add(IJsonisable pIJsonisable) {
    return super.add(pIJsonisable);
  }

  /**
   * Returns this so that calls can be chained.
   */
  public JsonOM addField(String pKey, Object pValue) {
    add(new JsonField(pKey, pValue));
    return this;
  }

  public static class JsonField implements IJsonisable {
    protected String fKey;
    protected Object fValue;

    public JsonField(String pKey, Object pValue) {
      fKey = pKey;
      fValue = pValue;
    }

    public String getKey() {
      return fKey;
    }

    public Object getValue() {
      return fValue;
    }

    public void setKey(String pKey) {
      fKey = pKey;
    }

    public void setValue(Object pValue) {
      fValue = pValue;
    }

    @Override
    public void writeJson(IJsonSerializer pJson) {
      // Writes the key and then the value, so the enclosing object must already be open.
      pJson.key(fKey).val(fValue);
    }

  }

  @Override
  public void writeJson(final IJsonSerializer pJson) {
    // Each entry writes its own key and value inside the braces, in list order.
    pJson.startObject();
    for (final IJsonisable vEntry : this)
      vEntry.writeJson(pJson);
    pJson.endObject();
  }

}
