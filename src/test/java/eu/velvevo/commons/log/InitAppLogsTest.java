/*
 * Loads log configuration XML with InitAppLogs and checks the subscribers it registers on LogMgr:
 * files, daily files, dispatchers to handler objects, a TCP text stream and System.err. A
 * dispatcher gets its handler from the IObjectLoader named in its type attribute; Prefixed and
 * EndLoader let the test see what each handler received. clean unsubscribes everything after each
 * test so loads do not pile up.
 */
package eu.velvevo.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.commons.util.net.IpServerTest;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class InitAppLogsTest {

  /** A handler built by BeanLoader under log2Dispatcher. */
  public static class Prefixed implements ILogMsgHandlerAsObject {
    /**
     * Static, so the Prefixed instances of both dispatchers append to one buffer, in publish
     * order.
     */
    static final StringBuilder sSeen = new StringBuilder();
    String fPrefix;

    public void setPrefix(String pPrefix) { fPrefix = pPrefix; }
    public String getPrefix() { return fPrefix; }
    public void handleLogMsgAsObject(ILogMsg pLogMsg, String pContext) { sSeen.append(fPrefix).append(pLogMsg.getDescription()); }
  }

  /** A loader that builds its handler at the end of its element. */
  public static class EndLoader extends FragmentSaxHandlerBase implements IObjectLoader<ILogMsgHandlerAsObject> {
    Prefixed fBuilt;
    String fPrefix;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      if (pLocalName.equals("prefix")) fPrefix = pAttributes.getValue("v");
      return true;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) {
      // Builds the handler at an end event that isRootElt accepts; the + in the output shows this
      // happens after the prefix child was read.
      if (isRootElt()) {
        fBuilt = new Prefixed();
        fBuilt.setPrefix(fPrefix);
      }
    }

    public ILogMsgHandlerAsObject getLoadedObject() { return fBuilt; }
  }

  @AfterEach
  void clean() {
    LogMgr.unsubscribeAll(true);
  }

  static void load(String pXml) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    // InitAppLogs subscribes while parsing, so there is nothing to fetch afterwards.
    new InitAppLogs().initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
  }

  @Test
  void writesFilesAndDispatchers(@TempDir File pDir) throws Exception {
    File vFile = new File(pDir, "sub/all.log");
    // The sub directory does not exist yet and gets created; excludeTypes keeps Info messages out
    // of all.log.
    load("<logs><log2File file=\"" + vFile + "\" excludeTypes=\"Info\"/>"
        + "<log2DailyFile file=\"" + pDir + "/day-%s.log\"/>"
        + "<log2Dispatcher type=\"eu.velvevo.commons.util.xml.BeanLoader\" class=\"" + Prefixed.class.getName() + "\">"
        + "<property name=\"prefix\" value=\"&gt;\"/></log2Dispatcher>"
        + "<log2Dispatcher type=\"" + EndLoader.class.getName() + "\"><prefix v=\"+\"/></log2Dispatcher></logs>");
    LogMgr.publishTrace("info only");
    LogMgr.publishTrace("a warning", ILogMsg.LogType.Warning);
    String vLog = Files.readString(vFile.toPath());
    assertFalse(vLog.contains("info only"));
    assertTrue(vLog.contains("a warning"));
    // %s in the name is replaced by the current date in ISO form.
    String vDaily = Files.readString(new File(pDir, "day-" + LocalDate.now() + ".log").toPath());
    assertTrue(vDaily.contains("info only") && vDaily.contains("a warning"));
    // Each message reaches both dispatchers in subscription order: > first, then +.
    assertEquals(">info only+info only>a warning+a warning", Prefixed.sSeen.toString());

    // An unknown excluded type leaves the file as it was.
    File vKept = new File(pDir, "kept.log");
    Files.writeString(vKept.toPath(), "kept");
    load("<logs><log2File file=\"" + vKept + "\" excludeTypes=\"Info  Warning\"/></logs>");
    assertEquals("kept", Files.readString(vKept.toPath()));
  }

  @Test
  void sendsTextToIpClients() throws Exception {
    int vPort = IpServerTest.freePort();
    // The configuration opens a server on a free local port, and the test connects to it as a
    // client.
    load("<logs><logText2Ip ip=\"127.0.0.1\" port=\"" + vPort + "\"/></logs>");
    Socket vClient = IpServerTest.connect(vPort);
    try (Socket vSocket = vClient) {
      // A short timeout makes readLine give up quickly while the new client is not yet subscribed,
      // so the loop publishes again, up to 50 times.
      vSocket.setSoTimeout(200);
      BufferedReader vIn = new BufferedReader(new InputStreamReader(vSocket.getInputStream(), StandardCharsets.UTF_8));
      String vReceived = "";
      for (int i = 0; i < 50 && !vReceived.contains("over ip"); i++) {
        LogMgr.publishTrace("over ip");
        try {
          vReceived += vIn.readLine();
        } catch (java.net.SocketTimeoutException e) {
          // not subscribed yet
        }
      }
      assertTrue(vReceived.contains("over ip"), vReceived);
    }
  }

  @Test
  void systemErrIsWrittenAndLeftOpen() throws Exception {
    PrintStream vOld = System.err;
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    boolean[] vClosed = {false};
    // close only records the call, so the test can see whether unsubscribing closed stderr.
    System.setErr(new PrintStream(vBytes, true) {
      @Override
      public void close() {
        vClosed[0] = true;
      }
    });
    try {
      load("<logs><log2SystemErr/></logs>");
      LogMgr.publishTrace("to stderr");
      // Unsubscribing before stderr is restored means any close would reach the recording stream.
      LogMgr.unsubscribeAll(true);
    } finally {
      System.setErr(vOld);
    }
    assertTrue(vBytes.toString().contains("to stderr"));
    assertFalse(vClosed[0]);
  }
}
