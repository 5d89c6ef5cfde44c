/*
 * Exercises LogMgr publishing to string, object and object-stream subscribers, the message chain
 * it keeps per exception, LogMsg rendering as text, JSON and XML with the XML read back, and trace
 * points switched on by system property. XmlText is a minimal IXmlWriter escaping through
 * HEncodingXml; Collector keeps every message object. clean unsubscribes all and clears the thread
 * user after each test so state does not leak between tests.
 */
package eu.velvevo.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.commons.util.xml.IObjectLoader;

class LogMgrTest {

  /** Writes XML text, as a caller of writeAsXmlFormat does. */
  static class XmlText implements IXmlWriter {
    final StringBuilder fSb = new StringBuilder();

    public void writeStartTag(String pName) { fSb.append('<').append(pName); }
    /**
     * Values and text are escaped so < and & in the message survive the XML round trip.
     */
    public void writeAttribute(String pName, String pValue) { fSb.append(' ').append(pName).append("=\""); HEncodingXml.hWriteAttributValue(fSb, pValue); fSb.append('"'); }
    public void writeEndOpenTag() { fSb.append('>'); }
    public void writeEndEmptyTag() { fSb.append("/>"); }
    public void writeOpenTag(String pName) { fSb.append('<').append(pName).append('>'); }
    public void writeText(String pText) throws IOException { HEncodingXml.hWriteTextValue(fSb, pText.toCharArray(), 0, pText.length()); }
    public void writeCloseTag(String pName) { fSb.append("</").append(pName).append('>'); }
  }

  static class Collector implements ILogMsgHandlerAsObject {
    final List<ILogMsg> fMsgs = new ArrayList<>();

    public void handleLogMsgAsObject(ILogMsg pLogMsg, String pContext) { fMsgs.add(pLogMsg); }
  }

  @AfterEach
  void clean() {
    LogMgr.unsubscribeAll(false);
    ThreadUser.setUser(null);
  }

  @Test
  void publishesToSubscribersAndTracksExceptions() throws Exception {
    StringWriter vWriter = new StringWriter();
    Collector vGlobal = new Collector();
    Collector vThread = new Collector();
    LogMgr.subscribeAsString(vWriter, false);
    LogMgr.subscribeAsObject(vGlobal, false);
    LogMgr.subscribeAsObject(vThread, true);

    LogMgr.publishTrace("hello %s", "world");
    assertTrue(vWriter.toString().contains("hello world"));

    RuntimeException vExc = new IllegalStateException("root cause");
    LogMgr.addMessage(vExc, "first %d", 1);
    RuntimeException vWrapped = LogMgr.wrapMessage(vExc, "second");
    assertSame(vExc, vWrapped);
    LogMgr.publishException(vExc);
    // Index 1, since index 0 is the hello trace; the published message is the last added, second,
    // then first %d, then the exception's own message.
    ILogMsg vMsg = vGlobal.fMsgs.get(1);
    assertEquals("second", vMsg.getDescription());
    // The parent keeps the raw pattern, not the formatted text.
    assertEquals("first %d", vMsg.getParentMsg().getDescription());
    assertEquals("root cause", vMsg.getFirstAncestorMsg().getDescription());
    // This subscriber also got both the trace and the exception.
    assertEquals(2, vThread.fMsgs.size());

    LogMgr.addMessage(vExc, "dropped");
    LogMgr.removeException(vExc);
    // After removeException, getMessage still answers, with a message of type Exception.
    assertEquals(ILogMsg.LogType.Exception, LogMgr.getMessage(vExc).getMsgType());
    assertEquals("made", LogMgr.getMessage(LogMgr.newException("made")).getDescription());

    // Returns true because the same subscriber was registered with the same flag; afterwards its
    // count stays at 2.
    assertTrue(LogMgr.unsubscribeAsObject(vThread, true));
    LogMgr.publishTrace("after");
    assertEquals(2, vThread.fMsgs.size());

    // An object stream subscriber gets each message at once, and the same message twice as two copies.
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    LogMgr.subscribeAsObject(new ObjectOutputStream(vBytes), false);
    LogMgr.publishMessage(vMsg);
    LogMgr.publishMessage(vMsg);
    ObjectInputStream vIn = new ObjectInputStream(new ByteArrayInputStream(vBytes.toByteArray()));
    ILogMsg vFirst = (ILogMsg) vIn.readObject();
    assertEquals("second", vFirst.getDescription());
    assertNotSame(vFirst, vIn.readObject());
  }

  @Test
  void messageRendersTextJsonAndXmlReadBack() throws Exception {
    // The thread user shows up in the text as app/ann.
    ThreadUser.setUser(new UserMgrAnonymous("ann", false, "app"));
    LogMsg vMsg = new LogMsg("a < %s", ILogMsg.LogType.Warning, "b");
    vMsg.setDetails("line1\nline2 & more");
    vMsg.setParentMsg(new LogMsg("parent"));

    String vText = vMsg.readAsTextFormat(true);
    assertTrue(vText.startsWith("1--- Warning : "), vText);
    // The parent built from text alone renders as Error at depth 2, while vMsg is the Warning at
    // depth 1 with %s filled by b.
    assertTrue(vText.contains("app/ann") && vText.contains("a < b") && vText.contains("2--- Error"), vText);
    assertTrue(JsonSerializer.stringify(vMsg).contains("\"type\":\"Warning\",\"ts\":"));

    XmlText vXml = new XmlText();
    vMsg.writeAsXmlFormat(vXml, true);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    IObjectLoader<ILogMsg> vParser = LogMgr.createLogXmlParser();
    vParser.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(vXml.fSb.toString())));
    ILogMsg vRead = vParser.getLoadedObject();
    // Equal text means the XML kept everything the text shows, user and parent included.
    assertEquals(vText, vRead.readAsTextFormat(true));
  }

  @Test
  void traceEnabledBySystemProperty() {
    Collector vCollector = new Collector();
    LogMgr.subscribeAsObject(vCollector, false);
    TracePoint vTrace = TraceMgr.register("test.trace", "A test trace");
    assertFalse(vTrace.isEnabled());
    System.setProperty("trace.test.trace", "true");
    try {
      // isEnabled sees a property set after registration, with no new registration needed.
      assertTrue(vTrace.isEnabled());
      vTrace.publishDebug("traced");
      assertEquals("traced", vCollector.fMsgs.get(0).getDescription());
    } finally {
      // Cleared in finally so the trace stays off for other tests.
      System.clearProperty("trace.test.trace");
    }
  }
}
