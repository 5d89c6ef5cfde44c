/*
 * Checks that a Basic scheme claims only the URLs its predicate accepts, and that preparing a
 * connection sets an Authorization header built from its user and password.
 */
package eu.velvevo.commons.net.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLConnection;

import org.junit.jupiter.api.Test;

class BasicAuthSchemeTest {

  @Test
  void addsAuthorizationForMatchingUrls() throws Exception {
    BasicAuthScheme vScheme = new BasicAuthScheme("ann", "pé");
    vScheme.setPredicate(pUrl -> pUrl.getHost().equals("example.org"));
    URL vUrl = new URL("http://example.org/x");
    assertTrue(vScheme.match(vUrl));
    assertFalse(vScheme.match(new URL("http://other.org/x")));
    // An anonymous connection with an empty connect() lets prepareConnection run without touching
    // the network; the header is then read back as a request property.
    URLConnection vConn = vScheme.prepareConnection(new URLConnection(vUrl) {
      @Override
      public void connect() {
      }
    });
    assertEquals("Basic YW5uOnDDqQ==", vConn.getRequestProperty("Authorization"));
  }
}
