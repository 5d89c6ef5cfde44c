/*
 * Checks XonParser, which reads an XML encoding of JSON-like values. Input comes from a string, a
 * UTF-8 byte stream and a reader. The parser is also used as a SAX handler that loads one element
 * inside a larger document.
 */
package eu.velvevo.commons.syntax.xon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class XonParserTest {

  /**
   * k attributes give object keys. An s element stays a string even when it holds 1, and an n
   * element is a number. The k on an array item is ignored, as the expected map shows.
   */
  static final String XON = "<o><a k=\"arr\"><s k=\"junk\">1</s><n>2.5</n></a><s k=\"b\">é</s><f k=\"t\"><true/></f><null k=\"z\"/></o>";

  @Test
  void parsesStringsStreamsAndReaders() {
    Map<String, Object> vExpected = new java.util.HashMap<>();
    vExpected.put("arr", Arrays.asList("1", 2.5));
    vExpected.put("b", "é");
    vExpected.put("t", true);
    vExpected.put("z", null);
    XonParser vParser = new XonParser();
    assertEquals(vExpected, vParser.parseValue(XON));
    // The same parser instance is reused, and the byte stream must be decoded as UTF-8 for é to
    // survive.
    assertEquals(vExpected, vParser.parseValue(new ByteArrayInputStream(XON.getBytes(StandardCharsets.UTF_8))));
    assertEquals(vExpected, vParser.parseValue(new StringReader(XON)));
  }

  @Test
  void loadsAFragmentUnderAWrapper() throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness makes the reader fill the local name that the check on value relies on.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    XonParser.XonSaxHandler vLoader = new XonParser.XonSaxHandler();
    vReader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        try {
          if (pLocalName.equals("value")) vLoader.initSaxHandlerForElement(vReader, pUri, pLocalName, pQName, pAtts);
        } catch (Exception e) {
          // initSaxHandlerForElement may throw a checked exception, which this override cannot
          // declare.
          throw new RuntimeException(e);
        }
      }
    });
    vReader.parse(new InputSource(new StringReader("<conf><value><a><n>1</n><s>x</s></a></value></conf>")));
    // Only the content under value is loaded, and the n element holding 1 becomes the Integer 1.
    assertEquals(Arrays.asList(1, "x"), vLoader.getLoadedObject());
  }
}
