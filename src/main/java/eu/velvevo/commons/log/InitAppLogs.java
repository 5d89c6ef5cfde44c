/*
 * Maps each recognised logging element of an init XML fragment to a LogMgr subscription or
 * unsubscription. It substitutes system properties in file paths and, by default, excludes Halt
 * messages. Setup errors inside a branch are published through LogMgr instead of being thrown, so
 * later elements still take effect. A log2Dispatcher element either subscribes its instance at
 * once or hands the element to a loader kept in fDispatcherLoader; the matching end tag then
 * subscribes whatever that loader produced.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.io.File;
import java.io.FileWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads log output settings from the init XML and subscribes the matching handlers to LogMgr as
 * each element starts; a handler that a loader reads from a log2Dispatcher element is subscribed
 * at the element's end.
 */
public class InitAppLogs extends FragmentSaxHandlerBase {
  
  /**
   * Element and attribute names, matched against local names in xStartElement.
   */
  public static final String    TAG_LOG2FILE            = "log2File";
  public static final String        TAG_LOG2FILE_ATT_FILE    = "file";
  public static final String        TAG_LOG2FILE_ATT_APPEND  = "append";
  public static final String        TAG_LOG2FILE_ATT_EXCLUDETYPES = "excludeTypes";
  public static final String    TAG_LOG2DAILYFILE       = "log2DailyFile";
  public static final String    TAG_LOG2SYSTEMOUT       = "log2SystemOut";
  public static final String    TAG_LOG2SYSTEMERR       = "log2SystemErr";
  
  public static final String        TAG_LOG2SYSTEM_ATT_ENABLED = "enabled";

  public static final String    TAG_LOGTEXT2IP          = "logText2Ip";
  
  public static final String    TAG_LOG2DISPATCHER      = "log2Dispatcher";

  public static final String        TAG_LOG2IP_ATT_IP    = "ip";
  public static final String        TAG_LOG2IP_ATT_PORT    = "port";

  /** Loader of the current log2Dispatcher element: its handler is subscribed at the element's end. */
  protected IObjectLoader<ILogMsgHandlerAsObject> fDispatcherLoader;

  @Override
  protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws SAXException {
    // Stays true for any recognised element, even when its setup failed; only unknown tags return
    // false.
    boolean vResult = true;
    if (pLocalName.equals(TAG_LOG2FILE)) {
      String vFileName = pAttributes.getValue(TAG_LOG2FILE_ATT_FILE);
      if (vFileName != null) {
        try {
          // System properties are substituted before the path is made canonical, so the
          // directories created are those of the final path.
          vFileName = replaceSystemProps(vFileName);
          File vFile = new File(vFileName).getCanonicalFile();
          vFile.getParentFile().mkdirs();
          String vExcludes = pAttributes.getValue(TAG_LOG2FILE_ATT_EXCLUDETYPES);
          // Without excludeTypes, only Halt is excluded; when the attribute is given, its list
          // replaces this default, so Halt is written unless listed, e.g. "Info Warning" gives
          // [Info, Warning].
          ILogMsg.LogType[] vTypes = {ILogMsg.LogType.Halt};
          if (vExcludes != null) {
            // Types are separated by single whitespace chars; an unknown or empty name throws in
            // valueOf and is published as an exception, before the file is opened.
            String[] vListExc = vExcludes.split("\\s");
            vTypes = new ILogMsg.LogType[vListExc.length];
            for (int i = 0; i < vListExc.length; i++)
              vTypes[i] = ILogMsg.LogType.valueOf(vListExc[i]);
          }
          // Appends only when append is exactly "true"; any other or missing value truncates the
          // file.
          FileWriter vFileWriter = new FileWriter(vFile, "true".equals(pAttributes.getValue(TAG_LOG2FILE_ATT_APPEND)));
          LogFilter vFilter = new LogFilter(vFileWriter, vTypes);
          LogMgr.subscribeAsObject(vFilter, false);
        } catch (Exception e) {
          // The element still counts as handled, and parsing goes on.
          LogMgr.publishException(e, "Log file " + vFileName + " defined in the xml init file failed.");
        }
      }
    } else if (pLocalName.equals(TAG_LOG2DAILYFILE)) {
      String vFileName = pAttributes.getValue(TAG_LOG2FILE_ATT_FILE);
      if (vFileName != null) {
        try {
          DailyLogFile vLogHandler = new DailyLogFile(false);
          vLogHandler.setLogPathPattern(replaceSystemProps(vFileName));
          String vExcludes = pAttributes.getValue(TAG_LOG2FILE_ATT_EXCLUDETYPES);
          if (vExcludes != null) {
            String[] vListExc = vExcludes.split("\\s");
            ILogMsg.LogType[] vTypes = new ILogMsg.LogType[vListExc.length];
            for (int i = 0; i < vListExc.length; i++)
              vTypes[i] = ILogMsg.LogType.valueOf(vListExc[i]);
            vLogHandler.setExcluded(vTypes);
          } else
            vLogHandler.setExcluded(ILogMsg.LogType.Halt);
          LogMgr.subscribeAsObject(vLogHandler, false);
        } catch (Exception e) {
          LogMgr.publishException(e, "Log file " + vFileName + " defined in the xml init file failed.");
        }

      }
    } else if (pLocalName.equals(TAG_LOG2SYSTEMOUT)) {
      String vEnabled = pAttributes.getValue(TAG_LOG2SYSTEM_ATT_ENABLED);
      // Only enabled="false" removes the stream; a missing or other value subscribes it.
      if (vEnabled != null && vEnabled.equals("false"))
        LogMgr.unsubscribeAsString(System.out, false);
      else
        LogMgr.subscribeAsString(System.out, false);
    } else if (pLocalName.equals(TAG_LOG2SYSTEMERR)) {
      String vEnabled = pAttributes.getValue(TAG_LOG2SYSTEM_ATT_ENABLED);
      // Same rule as log2SystemOut, applied to the error stream.
      if (vEnabled != null && vEnabled.equals("false"))
        LogMgr.unsubscribeAsString(System.err, false);
      else
        LogMgr.subscribeAsString(System.err, false);
    }else if (pLocalName.equals(TAG_LOGTEXT2IP)) {
      String vIP = pAttributes.getValue(TAG_LOG2IP_ATT_IP);
      String vPort = pAttributes.getValue(TAG_LOG2IP_ATT_PORT);
      // Kept when port is missing or not a number, because parseInt throws in both cases and the
      // empty catch leaves this value.
      int vPortInt = 842;
      try {vPortInt = Integer.parseInt(vPort);}catch (Exception e) {}
      
      try {
        // Without ip, the port-only constructor is used.
        if (vIP != null)
          new IpServerLogs(vIP, vPortInt);
        else 
          new IpServerLogs(vPortInt);
      } catch (Exception e) {
        LogMgr.publishException(e, "Subscribe log via IP " + vIP + ":"+vPort+" defined in the xml init file failed.");
      }
    } else if (pLocalName.equals(TAG_LOG2DISPATCHER)) {
      String vType = pAttributes.getValue("type");
      try {
        // type names a class built through its no-argument constructor. A handler is subscribed at
        // once; a loader receives the current context and reader and parses this element's
        // content; any other instance is ignored.
        Object vReader = ClassLoading.forName(vType).getDeclaredConstructor().newInstance();
        if (vReader instanceof ILogMsgHandlerAsObject)
          LogMgr.subscribeAsObject((ILogMsgHandlerAsObject) vReader, false);
        else if (vReader instanceof IObjectLoader) {
          final IObjectLoader<ILogMsgHandlerAsObject> vSaxHandler = (IObjectLoader<ILogMsgHandlerAsObject>) vReader;
          vSaxHandler.setContext(fContext);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
          // Kept until the end tag, by which time the loader has read the element's content.
          fDispatcherLoader = vSaxHandler;
        }
      } catch (final Exception ex) {
        // A bad class name or a failing constructor or init leaves no handler subscribed for this
        // element.
        LogMgr.publishException(ex, "Init dispatchLog '%s' failed.",vType);
      }
    } else vResult = false;
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) {
    // Runs only for a log2Dispatcher that took the loader path; clearing the field keeps a later
    // dispatcher element from subscribing this loader's result again.
    if (fDispatcherLoader != null && pLocalName.equals(TAG_LOG2DISPATCHER)) {
      LogMgr.subscribeAsObject(fDispatcherLoader.getLoadedObject(), false);
      fDispatcherLoader = null;
    }
  }



}
