package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registre des points de trace. Un point de trace de code X est activé par la propriété système
 * <code>trace.X=true</code>.
 */
public class TraceMgr
{

  /** Préfixe de la propriété système qui active un point de trace. */
  public static final String PROP_PREFIX = "trace.";

  protected static final Map<String, TracePoint> sTracePoints = new ConcurrentHashMap<>();

  public static TracePoint register(String pCode)
  {
    return register(pCode, null);
  }

  /**
   * @return le point de trace de code pCode, créé à la première demande.
   */
  public static TracePoint register(String pCode, String pDescription)
  {
    // The first registration wins: a later call with the same code returns the existing point and
    // ignores its description. ConcurrentHashMap creates it at most once.
    return sTracePoints.computeIfAbsent(pCode, pKey -> new TracePoint(pKey, pDescription));
  }
}
