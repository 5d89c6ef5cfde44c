/*
 * Loads beans from XML through SAX: BeanLoader calls the setter named by each property element,
 * converting text to the setter's type, resolving references by id and handing nested loader
 * elements to the handler class they name. A second test drives FragmentSaxHandlerBase directly to
 * set init properties and substitute them into attribute values.
 */
package eu.velvevo.commons.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class BeanLoaderTest {

  /**
   * A plain bean whose getter and setter pairs are what the property names in the XML resolve to,
   * for example name to setName.
   */
  public static class Holder {
    String fName;
    int fCount;
    double fRatio;
    float fWeight;
    char fSep;
    Thread.State fState;
    List<Object> fItems;
    Holder fChild;
    Object fXon;

    public String getName() { return fName; }
    public void setName(String pName) { fName = pName; }
    public int getCount() { return fCount; }
    public void setCount(int pCount) { fCount = pCount; }
    public double getRatio() { return fRatio; }
    public void setRatio(double pRatio) { fRatio = pRatio; }
    public float getWeight() { return fWeight; }
    public void setWeight(float pWeight) { fWeight = pWeight; }
    public char getSep() { return fSep; }
    public void setSep(char pSep) { fSep = pSep; }
    public Thread.State getState() { return fState; }
    public void setState(Thread.State pState) { fState = pState; }
    public List<Object> getItems() { return fItems; }
    public void setItems(List<Object> pItems) { fItems = pItems; }
    public Object getXon() { return fXon; }
    public void setXon(Object pXon) { fXon = pXon; }
    public Holder getChild() { return fChild; }
    public void setChild(Holder pChild) { fChild = pChild; }
  }

  /**
   * The handler is installed on the reader before parsing and the result read after it; the
   * context carries the map used for {name} substitution.
   */
  static Object load(String pXml, Map<String, Object> pProps) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    BeanLoader<Object> vLoader = new BeanLoader<>();
    vLoader.setContext(new FragmentSaxHandlerBase.SimpleContext(pProps));
    vLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
    return vLoader.getLoadedObject();
  }

  @Test
  void buildsBeansWithPropertiesListsAndNestedLoaders() throws Exception {
    Map<String, Object> vProps = new HashMap<>();
    vProps.put("who", "ann");
    // Each property shows one source: {who} taken from the map, typed text, an enum constant named
    // by static-field, a list whose second entry refers back to the bean by its id, a Xon handler
    // parsing its inner XML, and a nested BeanLoader building the child.
    Holder vHolder = (Holder) load("<bean class=\"" + Holder.class.getName() + "\" id=\"top\">"
        + "<property name=\"name\" system-props=\"{who}\"/><property name=\"count\" value=\"42\"/>"
        + "<property name=\"ratio\" value=\"0.5\"/><property name=\"weight\" value=\"2.5\"/><property name=\"sep\" value=\";\"/>"
        + "<property name=\"state\" static-field=\"java.lang.Thread$State.NEW\"/>"
        + "<property name=\"items\"><list><value>text</value><value refId=\"top\"/></list></property>"
        + "<property name=\"xon\"><loader type=\"eu.velvevo.commons.syntax.xon.XonParser$XonSaxHandler\"><a><s>x</s></a></loader></property>"
        + "<property name=\"child\"><loader type=\"" + BeanLoader.class.getName() + "\" class=\"" + Holder.class.getName() + "\">"
        + "<property name=\"name\" value=\"inner\"/></loader></property>"
        + "</bean>", vProps);
    assertEquals("ann", vHolder.fName);
    assertEquals(42, vHolder.fCount);
    assertEquals(0.5, vHolder.fRatio);
    assertEquals(2.5f, vHolder.fWeight);
    assertEquals(';', vHolder.fSep);
    assertEquals(Thread.State.NEW, vHolder.fState);
    assertEquals("text", vHolder.fItems.get(0));
    // assertSame proves the refId entry is the bean itself, so a reference can point to an
    // enclosing bean still being built.
    assertSame(vHolder, vHolder.fItems.get(1));
    assertEquals("inner", vHolder.fChild.fName);
    // The Xon handler turns the <a> element holding one <s> into a one-item list.
    assertEquals(List.of("x"), vHolder.fXon);
  }

  @Test
  void fragmentSetsInitPropertiesAndSubstitutes() throws Exception {
    Map<String, Object> vProps = new HashMap<>();
    StringBuilder vSeen = new StringBuilder();
    FragmentSaxHandlerBase vHandler = new FragmentSaxHandlerBase(new FragmentSaxHandlerBase.SimpleContext(vProps)) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, org.xml.sax.Attributes pAttributes) {
        if (pLocalName.equals(TAG_initProperty)) setInitProperty(pAttributes);
        else if (pLocalName.equals("use")) vSeen.append(replaceSystemProps(pAttributes.getValue("v")));
        else return isRootElt();
        return true;
      }
    };
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vHandler.initSaxHandlerForRoot(vReader);
    // Trace: n has type int, so the map holds Integer 3; v starts as 1.2.3 with every dot replaced
    // by '-', giving 1-2-3; the third initProperty has ifEmpty and v is already set, so it changes
    // nothing; use then turns [{v}] into [1-2-3].
    vReader.parse(new InputSource(new StringReader("<conf><initProperty key=\"n\" type=\"int\" value=\"3\"/>"
        + "<initProperty key=\"v\" value=\"1.2.3\" regexp=\"\\.\" replacement=\"-\"/>"
        + "<initProperty key=\"v\" value=\"kept\" ifEmpty=\"true\"/><use v=\"[{v}]\"/></conf>")));
    assertEquals(3, vProps.get("n"));
    assertEquals("[1-2-3]", vSeen.toString());
  }
}
