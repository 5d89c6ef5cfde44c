/*
 * Builds an HTTP Basic Authorization value once at construction and adds it as a request header to
 * each connection passed to prepareConnection.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.coder.Base64;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class BasicAuthScheme extends AuthSchemeBase {

  protected String fBasic;

  public BasicAuthScheme(String pAccount, String pPassword) {
    // The account and password are joined with ":", encoded as UTF-8 bytes, then Base64-encoded
    // after the "Basic " prefix.
    this.fBasic = new StringBuilder(64).append("Basic ").append(Base64.encode((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8))).toString();
  }

  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    pConn.addRequestProperty("Authorization", fBasic);
    return pConn;
  }
}
