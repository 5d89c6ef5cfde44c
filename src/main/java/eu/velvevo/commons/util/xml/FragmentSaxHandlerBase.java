package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base implementation for each fragment sax handler.<br/>
 * Manage the declaration/removing dynamics of the content handler on the xml reader.
 */
public abstract class FragmentSaxHandlerBase implements IFragmentSaxHandler, Cloneable {
  /**
   * TAGs ATTRIBUTEs (base)
   */
  public static final String    TAG_xxx_ATT_code = "code";
  public static final String    TAG_xxx_ATT_type = "type";

  /**
   * TAG: initProperty
   */
  public static final String    TAG_initProperty = "initProperty";

  /**
   * TAG initProperty ATTRIBUTEs
   */
  public static final String    TAG_initProperty_ATT_value = "value";
  public static final String    TAG_initProperty_ATT_regexp = "regexp";
  public static final String    TAG_initProperty_ATT_replacement = "replacement";
  public static final String    TAG_initProperty_ATT_key = "key";
  public static final String    TAG_initProperty_ATT_current = "current";
  public static final String    TAG_initProperty_ATT_ifEmpty = "ifEmpty";
  public static final String    TAG_initProperty_ATT_ifNotSystemProperty = "ifNotSystemProperty";

  protected IAdaptable          fContext;
  protected ContentHandler      fSaxHandlerParent  = null;
  protected XMLReader           fXMLReader         = null;
  protected int                 fDepthTag          = 0;

  /**
   * True if the root element was already read by the parent handler (the handler is initialized with the root element),
   * false if this handler only receives the children.
   */
  protected boolean             fRootAlreadyReadByParent = true;

  /**
   * Substitutes system properties within a value.<br/>
   * Replaces "${&lt;theSystemPropertyName&gt;" with current value of "theSystemPropertyName".
   *
   * @param pValue String value that can contain "${property_name}".
   * @param pContext The context used to retrieve the initProps map or null if only system properties are supported.
   * @return The substituted value.
   */
  public static String replaceSystemProps(String pValue, IAdaptable pContext) {
    if(pValue == null) {
      return null;
    }
    // A null context means only system properties are used for substitution.
    return SystemPropsParser.replaceProps(pValue, pContext != null ? pContext.getAdapted(IInitProps.class) : null);
  }

  /**
   * Interface used to adapt the context with the initProps map.<br/>
   * <p>
   * Used for :
   * <ol>
   * <li>declaring properties using the &lt;initProperty/&gt; tag,
   * <li>substituting ${...} system properties with the declared properties (via{@link FragmentSaxHandlerBase#replaceSystemProps(String)}.
   * </ol>
   */
  public interface IInitProps extends Map<String, Object> {
    // Just cast at runtime
  }

  public static class SimpleContext implements IAdaptable {
    protected Map<String, Object> fProps;

    public SimpleContext() {
      fProps = new HashMap<>();
    }

    public SimpleContext(Map<String, Object> pProps) {
      fProps = pProps;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Identity check: only exactly IInitProps is adapted; the raw map is returned through an
      // unchecked cast.
      if(pInterface == IInitProps.class) {
        return (T)fProps;
      }
      return null;
    }
  }

  public FragmentSaxHandlerBase() {
  }

  public FragmentSaxHandlerBase(IAdaptable pContext) {
    fContext = pContext;
  }

  @Override
  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = null;
    declareHandler();
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = pReader.getContentHandler();
    // A reader already pointing at this handler would otherwise become its own parent and never
    // hand control back.
    if(fSaxHandlerParent == this) {
      fSaxHandlerParent = null;
    }
    declareHandler();
    // The root element is replayed into this handler, so depth becomes 1 and it ends when that
    // element closes.
    fRootAlreadyReadByParent = true;
    this.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = pReader.getContentHandler();
    if(fSaxHandlerParent == this) {
      fSaxHandlerParent = null;
    }
    declareHandler();
    // The parent keeps its own element; this handler ends when that element's end tag reaches it
    // at depth -1.
    fRootAlreadyReadByParent = false;
  }

  @Override
  public IAdaptable getContext() {
    return fContext;
  }

  @Override
  public IFragmentSaxHandler setContext(IAdaptable pContext) {
    fContext = pContext;
    return this;
  }

  /**
   * Depth is incremented before dispatching, so inside xStartElement the element being opened has
   * depth 1 at the fragment root (see isRootElt). Exceptions other than SAXException are wrapped
   * with the element name.
   */
  @Override
  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      fDepthTag++;
      if(!xStartElement(pUri, pLocalName, pQName, pAttributes)) {
        xTagUnknown(pUri, pLocalName, pQName, pAttributes);
      }
    } catch(SAXException e) {
      throw e;
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Error on parsing xml start element '" + pLocalName + "'");
    }
  }

  /**
   * Returns control to the parent handler when this fragment's scope closes. If the parent read
   * the root and passed it in, that happens when depth falls back to 0. If this handler only
   * receives children, it happens at -1, meaning the parent's own end tag arrived here. In both
   * cases the end event is forwarded so the parent sees it.
   */
  @Override
  public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      // xEndElement is skipped for the closing tag that belongs to the parent (depth 0 before the
      // decrement).
      if(fDepthTag > 0) {
        xEndElement(pNamespaceURI, pLocalName, pQName);
      }
    } catch(SAXException e) {
      throw e;
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Error on parsing xml end element '" + pLocalName + "'");
    }
    fDepthTag--;

    if(fSaxHandlerParent != null) {
      if(fRootAlreadyReadByParent) {
        if(fDepthTag == 0) {
          undeclareHandler();
          fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
      } else {
        if(fDepthTag == -1) {
          undeclareHandler();
          fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
      }
    }
  }

  public int getDepthTag() {
    return fDepthTag;
  }

  /**
   * Called on unknown tag. Does nothing by default.
   *
   * <p>Override if another behavior is needed.
   *
   */
  protected void xTagUnknown(String pUri, String pLocalName, String pName, Attributes pAttributes) {
    // NO-OP
  }

  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // NO-OP
  }

  protected abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  /**
   * @return true if the current element name is the root one, false otherwise.
   */
  protected boolean isRootElt() {
    return fDepthTag == 1;
  }

  /**
   * Substitutes system properties within a value.<br/>
   * Replaces "${&lt;theSystemPropertyName&gt;" with current value of "theSystemPropertyName".
   *
   * @param pValue String value that can contain "${property_name}".
   * @return The substituted value.
   */
  protected String replaceSystemProps(String pValue) {
    if(pValue == null) {
      return null;
    }
    return SystemPropsParser.replaceProps(pValue, fContext != null ? fContext.getAdapted(IInitProps.class) : null);
  }

  /**
   * @return The init props map or null if not defined.
   */
  protected Map<String, Object> getInitProperties() {
    IAdaptable vContext = getContext();
    if(vContext == null) {
      return null;
    }
    return vContext.getAdapted(IInitProps.class);
  }

  /**
   * Sets initProperty.<br>
   * <b>Attributes</b>:
   * <ul>
   * <li><b>key</b> (mandatory): The key of the property.</li>
   * <li><b>value</b>: The value of the property.</li>
   * <li><b>type</b> (optional): The type of the value, could be int, long, boolean.
   * <li><b>current</b> (optional): The current loaded object (loadedObject of an IObjectLoader).
   * <li><b>regexp</b> (optional): Regular expression applied on the value.
   * <li><b>replacement</b> (optional): The replacement applied with the regexp.
   * <li><b>ifEmpty</b> (optional): The property is set only if the target property is not already defined.
   * <li><b>ifNotSystemProperty</b> (optional): The property is set only if the target property is not a system one.
   * </ul>
   *
   * @param pAttributes XML tag "initProperty" attributes.
   */
  protected void setInitProperty(Attributes pAttributes) {
    IAdaptable vContext = getContext();
    if(vContext == null) {
      throw new ScException("Set initProperty without loader context defined.");
    }
    setInitProperty(pAttributes, vContext.getAdapted(IInitProps.class));
  }

  /**
   * @see #setInitProperty(Attributes)
   */
  protected void setInitProperty(Attributes pAttributes, Map<String, Object> pProps) {
    if(pProps == null) {
      throw new ScException("Set initProperty without a property map defined in the loader context.");
    }
    // ifEmpty and ifNotSystemProperty are checked before any value is computed, so a skipped
    // property never parses or resolves its value.
    String vKey = pAttributes.getValue(TAG_initProperty_ATT_key);

    // ifEmpty : set the property only if it was not already defined
    if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_ifEmpty)) && pProps.containsKey(vKey)) {
      return;
    }
    // ifNotSystemProperty : set the property only if it was not a system property
    if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_ifNotSystemProperty)) && SystemProps.getProperty(vKey) != null) {
      return;
    }

    String vType = pAttributes.getValue(TAG_xxx_ATT_type);
    String vValStr = pAttributes.getValue(TAG_initProperty_ATT_value);
    String vRegexp = pAttributes.getValue(TAG_initProperty_ATT_regexp);
    String vReplacement = pAttributes.getValue(TAG_initProperty_ATT_replacement);

    // Only one transform applies, in this priority: type, then regexp with replacement, then
    // current. With no type, regexp or current, the raw value is stored without ${} substitution.
    // An unrecognised type also stores the raw string. A null value with a numeric type fails in
    // parsing.
    Object vValue = vValStr;
    if(vType != null) {
      if(vType.equals("int")) {
        vValue = Integer.parseInt(replaceSystemProps(vValStr));
      } else if(vType.equals("long")) {
        vValue = Long.parseLong(replaceSystemProps(vValStr));
      } else if(vType.equals("boolean")) {
        vValue = Boolean.parseBoolean(replaceSystemProps(vValStr));
      }
    } else if(vRegexp != null && vReplacement != null) {
      // For example, a value "1.2.3" with regexp "\\." and replacement "-" stores "1-2-3". The
      // replacement uses Matcher group syntax, so "$1" refers to group 1.
      vValue = Pattern.compile(vRegexp).matcher(replaceSystemProps(vValStr)).replaceAll(vReplacement);
    } else if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_current)) && this instanceof IObjectLoader) {
      vValue = ((IObjectLoader)this).getLoadedObject();
    }
    pProps.put(vKey, vValue);
  }

  protected void declareHandler() {
    if(fXMLReader != null) {
      fXMLReader.setContentHandler(this);
    }
  }

  protected void undeclareHandler() {
    if(fXMLReader != null) {
      fXMLReader.setContentHandler(fSaxHandlerParent);
    }
  }

  /**
   * The clone drops reader, parent and depth so it can be registered afresh. fContext is shared
   * with the original.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    FragmentSaxHandlerBase vClone = (FragmentSaxHandlerBase)super.clone();
    vClone.fSaxHandlerParent = null;
    vClone.fDepthTag = 0;
    vClone.fRootAlreadyReadByParent = true;
    vClone.fXMLReader = null;
    return vClone;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // NOOP
  }

  @Override
  public void startDocument() throws SAXException {
    // NOOP
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // NOOP
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    // NOOP
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // NOOP
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // NOOP
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    // NOOP
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    // NOOP
  }

  @Override
  public void endDocument() throws SAXException {
    // NOOP
  }
}
