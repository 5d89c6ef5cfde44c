package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;
import java.net.URLConnection;

import org.jetbrains.annotations.NotNull;

/**
 * A scheme is itself a URL predicate: match selects the URLs it applies to, and prepareConnection
 * adjusts a connection for such a URL.
 */
public interface IAuthScheme extends IPredicate<URL> {

  /**
   * @param  pUrl the url to be checked against this socheme
   * @return      true if this url if match
   */
  @Override
  boolean match(@NotNull URL pUrl);

  /**
   * When this scheme is match, this will be called to prepare a connection that will use this inside
   *
   * @param pConn original connection instance
   */
  URLConnection prepareConnection(URLConnection pConn);
}
