package eu.velvevo.commons.log;

/**
 * Point de trace, actif tant que la propriété système <code>trace.&lt;code&gt;</code> vaut true.
 */
public class TracePoint
{

  protected final String fCode;

  protected final String fDescription;

  protected TracePoint(String pCode, String pDescription)
  {
    fCode = pCode;
    fDescription = pDescription;
  }

  public boolean isEnabled()
  {
    // Read on every call, so changing the property at runtime turns the point on or off. Any value
    // other than "true" (case ignored) means off.
    return Boolean.getBoolean(TraceMgr.PROP_PREFIX + fCode);
  }

  /**
   * Publie pMessage comme trace.
   */
  public void publishDebug(String pMessage)
  {
    LogMgr.publishTrace(pMessage);
  }
}
