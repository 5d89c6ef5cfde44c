/*
 * Builds a JSON object model from XML through JsonOM's SAX handler, then checks its JSON output
 * and the error for a value with no key.
 */
package eu.velvevo.commons.jsonom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

class JsonOMTest {

  static Object load(String pXml) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    JsonOM.JsonOMSaxHandler vHandler = new JsonOM.JsonOMSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
    return vHandler.getLoadedObject();
  }

  @Test
  void loadsOrderedObjectsAndWritesJson() throws Exception {
    // Attributes of o become string fields; child values take their key from k and keep document
    // order, giving x, z, a, m.
    Object vOM = load("<o x=\"1\"><s k=\"z\">last?</s><f k=\"a\"><a><n>2</n><false/></a></f><o k=\"m\"><null k=\"n\"/></o></o>");
    assertEquals("{\"x\":\"1\",\"z\":\"last?\",\"a\":[2,false],\"m\":{\"n\":null}}", JsonSerializer.stringify(vOM));
  }

  @Test
  void valueWithoutKeyInObjectIsRefused() {
    Exception vEx = assertThrows(Exception.class, () -> load("<o><s>lost</s></o>"));
    Throwable vCause = vEx;
    while (vCause instanceof SAXException && ((SAXException) vCause).getException() != null) vCause = ((SAXException) vCause).getException();
    assertEquals(ScException.class, vCause.getClass());
    assertEquals("Field key not defined in an object context.", vCause.getMessage());
  }
}
