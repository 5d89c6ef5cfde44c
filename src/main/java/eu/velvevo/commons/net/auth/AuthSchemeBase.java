package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Mix de base propoant un systéme de prédicat sur URL pour determiner
 * si le scheme s'applique à une url
 */
public abstract class AuthSchemeBase implements IAuthScheme {

  protected static TracePoint sMatchUrlTrace = TraceMgr.register(AuthSchemeBase.class.getName() + ".sMatchUrlTrace");

  protected IPredicate<URL> fPredicate;

  @Override
  public boolean match(@NotNull URL pUrl) {
    // fPredicate has no initial value, so setPredicate must be called before match or this throws
    // NullPointerException.
    boolean vResult = fPredicate.match(pUrl);
    // The trace message is built only when this trace is enabled.
    if(sMatchUrlTrace.isEnabled()) sMatchUrlTrace.publishDebug("AuthScheme check : " + pUrl.toExternalForm() + " with " + fPredicate + "  --> " + vResult);
    return vResult;
  }

  /**
   * @param pPredicate the predicate to set
   */
  public void setPredicate(IPredicate<URL> pPredicate) {
    fPredicate = pPredicate;
  }
}
