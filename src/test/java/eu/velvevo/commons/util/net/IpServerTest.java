/*
 * Runs an IpServerBase on a loopback port, sends it one byte, checks the connection handler reads
 * it and that the port stops accepting after stopServer; also builds URI filters from SAX
 * attributes and checks which URIs they match.
 */
package eu.velvevo.commons.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

import eu.velvevo.commons.util.collections.IPredicate;

public class IpServerTest {

  /** A loopback port that was free a moment ago. */
  public static int freePort() throws Exception {
    try (ServerSocket vFree = new ServerSocket(0)) {
      return vFree.getLocalPort();
    }
  }

  /** Connects to a loopback server that may not listen yet; null if it never does within 5 s. */
  public static Socket connect(int pPort) throws InterruptedException {
    Socket vClient = null;
    for (int i = 0; i < 50 && vClient == null; i++) {
      try {
        vClient = new Socket("127.0.0.1", pPort);
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
    return vClient;
  }

  @Test
  void acceptsOnLoopbackUntilStopped() throws Exception {
    int vPort = freePort();
    BlockingQueue<Integer> vReceived = new ArrayBlockingQueue<>(4);
    // No start call follows; connect retries until the server accepts.
    IpServerBase vServer = new IpServerBase("127.0.0.1", vPort) {
      @Override
      protected void xTreatConnection(Socket pClientSocket) {
        // Each connection reports the first byte it reads, or -2 if reading fails, through the
        // queue.
        try (Socket vSocket = pClientSocket) {
          vReceived.add(vSocket.getInputStream().read());
        } catch (Exception e) {
          vReceived.add(-2);
        }
      }
    };
    Socket vClient = connect(vPort);
    assertNotNull(vClient);
    try (Socket vSocket = vClient; OutputStream vOut = vSocket.getOutputStream()) {
      vOut.write(7);
    }
    assertEquals(7, vReceived.poll(5, TimeUnit.SECONDS));
    vServer.stopServer();
    boolean vClosed = false;
    // Retries for about 5 s until a connection is refused, which shows the port no longer listens.
    for (int i = 0; i < 50 && !vClosed; i++) {
      Thread.sleep(100);
      try (Socket vLate = new Socket("127.0.0.1", vPort)) {
        // still listening
      } catch (Exception e) {
        vClosed = true;
      }
    }
    assertTrue(vClosed);
  }

  static AttributesImpl atts(String... pNameValues) {
    AttributesImpl vAtts = new AttributesImpl();
    // Takes name/value pairs and adds each as a no-namespace CDATA attribute whose local and
    // qualified names are the same.
    for (int i = 0; i < pNameValues.length; i += 2) vAtts.addAttribute("", pNameValues[i], pNameValues[i], "CDATA", pNameValues[i + 1]);
    return vAtts;
  }

  @Test
  void uriFiltersFromAttributes() throws Exception {
    // The {host} placeholder is filled from the map, and matching URIs must lie under the
    // template's path.
    IPredicate<URI> vTemplate = UriPredicates.parseUriFilter(atts("url", "http://{host}:8080/app"), java.util.Map.of("host", "example.org"));
    assertTrue(vTemplate.match(new URI("http://example.org:8080/app/x")));
    assertFalse(vTemplate.match(new URI("http://example.org:8080/other")));
    IPredicate<URI> vFuzzy = UriPredicates.parseUriFilter(atts("protocols", "http https", "domainPattern", ".*\\.org", "minPort", "80", "pathPattern", "/a/.*"), null);
    // The uppercase scheme and host still match, so those comparisons ignore case.
    assertTrue(vFuzzy.match(new URI("HTTP://www.example.ORG:443/a/b")));
    assertFalse(vFuzzy.match(new URI("ftp://www.example.org:443/a/b")));
    assertFalse(vFuzzy.match(new URI("https://www.example.com:443/a/b")));
    assertTrue(UriPredicates.parseUriFilter(atts("ipLocal", "true"), null).match(new URI("http://127.0.0.1/")));
    // With no attributes the filter matches anything, even a URI without a host.
    assertTrue(UriPredicates.parseUriFilter(atts(), null).match(new URI("x:y")));
  }
}
