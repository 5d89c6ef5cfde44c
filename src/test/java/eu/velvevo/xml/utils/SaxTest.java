/*
 * Checks the SAX tools against real parses: HSaxHandlerToXml rebuilding XML text,
 * HExtraitSaxHandlerToText capturing one subtree and returning control, SaxAttributes editing, and
 * Dom2Sax replaying a DOM as SAX events into a transformer or a handler, plus encoding writers and
 * IndexedObjectImpl equality.
 */
package eu.velvevo.xml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HSaxHandlerToXml;

import eu.velvevo.commons.util.xml.Dom2Sax;
import eu.velvevo.commons.util.xml.XmlUtil;
import eu.velvevo.xml.parser.piccolo.utils.IndexedObjectImpl;
import eu.velvevo.xml.serializer.xerces.impl.EncodingInfo;

class SaxTest {

  /**
   * The sample holds a namespace declaration, an attribute needing &amp; and &quot;, escaped text,
   * an empty element, a CDATA section and a comment.
   */
  static final String XML = "<r xmlns:p=\"urn:p\" a=\"1 &amp; &quot;2&quot;\"><p:x>a &lt; b</p:x><e/><![CDATA[<raw>]]><!--note--></r>";

  static XMLReader reader() throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    return vFactory.newSAXParser().getXMLReader();
  }

  @Test
  void handlerWritesXmlOfARealParse() throws Exception {
    XMLReader vReader = reader();
    StringBuilder vSb = new StringBuilder();
    HSaxHandlerToXml vHandler = new HSaxHandlerToXml(vSb);
    vReader.setContentHandler(vHandler);
    // Registering the handler as lexical handler too lets it see CDATA boundaries.
    vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vHandler);
    vReader.parse(new InputSource(new StringReader(XML)));
    // The output keeps the escapes and the CDATA section but drops the comment.
    assertEquals("<r xmlns:p=\"urn:p\" a=\"1 &amp; &quot;2&quot;\"><p:x>a &lt; b</p:x><e/><![CDATA[<raw>]]></r>", vSb.toString());
  }

  @Test
  void extractCapturesOneSubtreeThenHandsBack() throws Exception {
    XMLReader vReader = reader();
    StringBuilder vCaptured = new StringBuilder();
    StringBuilder vAfter = new StringBuilder();
    HExtraitSaxHandlerToText vExtract = new HExtraitSaxHandlerToText();
    vExtract.hSetStringBuilder(vCaptured);
    vReader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        // On <x> the extractor takes over the reader; the x tag itself is not captured and <i/>
        // never reaches this handler.
        if (pLocalName.equals("x")) vExtract.hSetXmlReader(vReader, false);
        else vAfter.append(pLocalName).append(' ');
      }
    });
    vReader.parse(new InputSource(new StringReader("<r><x k=\"v\">a &lt; b<i/></x><y/></r>")));
    assertEquals("a &lt; b<i/>", vCaptured.toString());
    // x is missing because the branch above handles it, and y arriving after </x> shows control
    // came back to this handler.
    assertEquals("r y ", vAfter.toString());
  }

  @Test
  void attributesAddSetAndRemove() {
    SaxAttributes vAtts = new SaxAttributes(1);
    vAtts.add("a", "1");
    vAtts.add(null, "b", "b", "2");
    vAtts.add("urn:c", "c", "p:c", "3");
    assertEquals("2", vAtts.getValue(null, "b"));
    assertEquals(2, vAtts.getIndex("urn:c", "c"));
    // The local name matches but the namespace does not, so the lookup fails.
    assertEquals(-1, vAtts.getIndex("urn:x", "b"));
    vAtts.setValue(1, "two");
    assertEquals("two", vAtts.getValue("b"));
    // Setting a null value removes the attribute: the length drops from 3 to 2 and later ones
    // shift down, b to index 0 and p:c to 1.
    vAtts.setValue(0, null);
    assertEquals(2, vAtts.getLength());
    assertEquals("b", vAtts.getQName(0));
    assertEquals("3", vAtts.getValue("p:c"));
    assertEquals(1, vAtts.getIndex("p:c"));
    SaxAttributes vEmpty = new SaxAttributes(0);
    vEmpty.add("e", "0");
    assertEquals("0", vEmpty.getValue("e"));
  }

  @Test
  void domReplayedIntoTransformerHandler() throws Exception {
    Document vDoc = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    // The attribute is in a namespace with no prefix and no declaration, so the output needs an
    // invented prefix and declaration.
    vDoc.getDocumentElement().setAttributeNS("urn:q", "q", "no prefix");
    TransformerHandler vHandler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
    vHandler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter vOut = new StringWriter();
    vHandler.setResult(new StreamResult(vOut));
    Dom2Sax vDom2Sax = new Dom2Sax(vDoc);
    vDom2Sax.setContentHandler(vHandler);
    vDom2Sax.parse();
    String vXml = vOut.toString();
    assertTrue(vXml.startsWith("<r xmlns:p=\"urn:p\""), vXml);
    assertTrue(vXml.contains(":q=\"no prefix\"") && vXml.contains("=\"urn:q\""), vXml);
    // Unlike HSaxHandlerToXml, this path keeps the comment.
    assertTrue(vXml.endsWith("><p:x>a &lt; b</p:x><e/><![CDATA[<raw>]]><!--note--></r>"), vXml);
  }

  @Test
  void domElementReadThroughSaxSource() throws Exception {
    Document vDoc = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader("<outer xmlns=\"urn:o\" id=\"1\"/>")));
    Element vOuter = vDoc.getDocumentElement();
    // The new element has no namespace while its parent sets a default one, so the output must
    // undeclare it with xmlns="".
    vOuter.appendChild(vDoc.createElementNS(null, "inner"));
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    // Dom2Sax serves as the XMLReader of a SAXSource, so the transformer drives its parse.
    TransformerFactory.newInstance().newTransformer().transform(new SAXSource(new Dom2Sax(vOuter), new InputSource()), new StreamResult(vBytes));
    assertTrue(vBytes.toString(StandardCharsets.UTF_8).endsWith("<outer xmlns=\"urn:o\" id=\"1\"><inner xmlns=\"\"/></outer>"), vBytes.toString(StandardCharsets.UTF_8));

    // SAX names no namespace with "".
    StringBuilder vSeen = new StringBuilder();
    Dom2Sax vDom2Sax = new Dom2Sax(vOuter);
    vDom2Sax.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        vSeen.append(pLocalName.equals("outer") ? pAtts.getValue("", "id") : pUri).append('|');
      }

      @Override
      public void endElement(String pUri, String pLocalName, String pQName) {
        vSeen.append(pUri).append('|');
      }
    });
    vDom2Sax.parse();
    // Trace: outer's id looked up with "" gives 1, inner's start and end give empty URIs, and
    // outer's end gives urn:o.
    assertEquals("1|||urn:o|", vSeen.toString());
  }

  @Test
  void encodingWritersAndIndexedObjects() throws Exception {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    // é is two bytes in UTF-8 but one in ISO-8859-1, which the size check below expects.
    try (Writer vWriter = new EncodingInfo("UTF-8", "UTF8", 0xFFFF).getWriter(vBytes)) {
      vWriter.write("é");
    }
    assertEquals("é", vBytes.toString(StandardCharsets.UTF_8));
    vBytes.reset();
    try (Writer vWriter = new EncodingInfo("ISO-8859-1", "ISO8859_1", 0xFF).getWriter(vBytes)) {
      vWriter.write("é");
    }
    assertEquals(1, vBytes.size());
    // Equality covers the index and the object, including a null object, and the hash agrees,
    // since two equal instances collapse into one set entry.
    assertEquals(new IndexedObjectImpl(3, "x"), new IndexedObjectImpl(3, "x").clone());
    assertEquals(1, new HashSet<>(List.of(new IndexedObjectImpl(3, "x"), new IndexedObjectImpl(3, "x"))).size());
    assertEquals(new IndexedObjectImpl(3, null), new IndexedObjectImpl(3, null));
    assertNotEquals(new IndexedObjectImpl(3, null), new IndexedObjectImpl(3, "x"));
  }
}
