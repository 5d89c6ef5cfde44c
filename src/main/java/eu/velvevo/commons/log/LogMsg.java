package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Formatter;

import org.jetbrains.annotations.Nullable;

/**
 * Time, thread name, user and application context are captured when a public constructor runs, not
 * when the message is published or rendered.
 */
public class LogMsg implements ILogMsg {

  // la fin de ligne "système"
  protected static String sLineSeparator = System.getProperty("line.separator");

  /**
   * The first eight variables use these attribute names in XML. Later ones get generated names.
   */
  protected static final String[] NAME_VARS = {"var1", "var2", "var3", "var4", "var5", "var6", "var7", "var8"};

  //==========================================================================

  /**
   * le type de message
   */
  protected ILogMsg.LogType fMsgType;

  /**
   * parent chain of messages
   */
  protected ILogMsg fParentMsg;

  /*
   * les champs receptionnes des messages
   */
  protected String fDescription;

  /**
   * Null when no variables were given, including an empty array. The description is then appended
   * literally, without being parsed as a format pattern.
   */
  protected Object[] fVariables;

  protected String fDetails;

  /**
   * le nom du thread qui a émis l'erreur
   */
  protected String fThreadName;

  /**
   * timeStamp du message
   */
  protected Date fTimeStamp;

  /**
   * Compte de l'utilisateur
   */
  protected String fUser;

  protected String fAppContext;

  //==========================================================================
  /**
   * Construit un message de type Error
   *
   * @param pText La description du message ({@link String#format(String, Object...)})
   */
  public LogMsg(String pText, Object... pVariables) {
    this(pText, ILogMsg.LogType.Error, pVariables);
  }

  /**
   * construit un message du type spécifié en paramètre
   *
   * @param pText La description du message ({@link String#format(String, Object...)})
   * @param pType Le type de message LogType
   * @param pVariables Les variables associées au text
   */
  public LogMsg(String pText, ILogMsg.LogType pType, Object... pVariables) {
    xInit();
    fDescription = pText;
    // A null type becomes Error.
    fMsgType = (pType == null ? ILogMsg.LogType.Error : pType);
    if (pVariables != null && pVariables.length > 0) {
      fVariables = pVariables;
    }
  }

  /**
   * construit un message à partir d'une exception
   *
   * @param pException L'exception à traiter
   */
  public LogMsg(Throwable pException) {
    // A null exception message gives no description line. The stack trace becomes the details.
    this(pException.getMessage(), ILogMsg.LogType.Exception);
    setDetails(xReadStackTrace(pException));
  }

  /**
   * Construit un message avec un horodatage et un nom de thread fournis
   */
  LogMsg(String pText, ILogMsg.LogType pType, long pTimeStamp, String pThreadName, Object... pVariables) {
    // xInit is not called, so user and application context stay null, and the given time and
    // thread name are kept.
    fTimeStamp = new Date(pTimeStamp);
    fThreadName = pThreadName;
    fDescription = pText;
    fMsgType = (pType == null ? ILogMsg.LogType.Error : pType);
    if (pVariables != null && pVariables.length > 0) {
      fVariables = pVariables;
    }
  }

  @Override
  public ILogMsg getFirstAncestorMsg() {
    // Recurses up the parent chain, so the chain must not contain a cycle.
    ILogMsg vResultat = this;
    if (fParentMsg != null) {
      vResultat = fParentMsg.getFirstAncestorMsg();
    }
    return vResultat;
  }

  @Override
  public LogType getMsgType() {
    return fMsgType;
  }

  @Override
  public ILogMsg getParentMsg() {
    return fParentMsg;
  }

  @Override
  public String getDescription() {
    return fDescription;
  }

  @Override
  public String getDetails() {
    return fDetails;
  }

  @Override
  public Object[] getVariables() {
    return fVariables;
  }

  @Override
  public String getThreadName() {
    return fThreadName;
  }

  @Override
  public @Nullable String getUser() {
    return fUser;
  }

  @Override
  public String getAppContext() {
    return fAppContext;
  }

  @Override
  public Date getTimeStamp() {
    return fTimeStamp;
  }

  @Override
  public void setParentMsg(ILogMsg pParent) {
    fParentMsg = pParent;
  }

  @Override
  public void setDescription(String pText) {
    fDescription = pText;
  }

  @Override
  public void setDetails(String pDetails) {
    fDetails = pDetails;
  }

  @Override
  public void setVariables(String[] pVariables) {
    fVariables = pVariables;
  }

  @Override
  public void setAppContext(String pAppContext) {
    fAppContext = pAppContext;
  }

  //==========================================================================

  /**
   * Retourne une représentation textuelle de cet objet.
   *
   * @param pWithAncestors Si true, retourne aussi des informations sur tous ses ancetres.
   */
  @Override
  public String readAsTextFormat(boolean pWithAncestors) {
    StringBuilder vResult = new StringBuilder(256);
    writeAsTextFormat(vResult, pWithAncestors);
    return vResult.toString();
  }

  /**
   * Sérialise cet objet en texte dans le buffer passé en paramètre
   *
   * @param pBuf Le buffer
   * @param pWithAncestors Si true sérialise aussi tous les ancetres.
   */
  @Override
  public void writeAsTextFormat(Appendable pBuf, boolean pWithAncestors) {

    try {

      if (pWithAncestors) {

        // Each message in the chain is prefixed with its depth, starting at 1. A message with one
        // parent gives "1--- Error : ..." and then "2--- Exception : ...".
        int vHier = 0;
        ILogMsg vLogMsg = this;
        while (vLogMsg != null) {
          vHier++;
          pBuf.append(Integer.toString(vHier));
          vLogMsg.writeAsTextFormat(pBuf, false);
          pBuf.append(sLineSeparator);
          vLogMsg = vLogMsg.getParentMsg();
        }
      } else {
        pBuf.append("--- ");
        if (fMsgType != null) {
          pBuf.append(fMsgType.toString());
          pBuf.append(" : ");
        }
        // fTimeStamp must be non-null. Date.toString stops at seconds, so the milliseconds are
        // appended in brackets: a time of 1234567 ms gives "[567]".
        pBuf.append(fTimeStamp.toString());
        pBuf.append('[');
        pBuf.append(Integer.toString((int) (fTimeStamp.getTime() % 1000)));
        pBuf.append(']');
        if (fUser != null || fAppContext != null) {
          pBuf.append(" - ");
          if (fAppContext != null) {
            pBuf.append(fAppContext);
            pBuf.append('/');
          }
          if (fUser != null) {
            pBuf.append(fUser);
          }
        }
        pBuf.append(" (");
        pBuf.append(fThreadName);
        pBuf.append(") ---");
        pBuf.append(sLineSeparator);
        if (fDescription != null) {
          if (fVariables != null) {
            try {
              // A malformed pattern may leave partial output in pBuf. The error is published with
              // "%s" as its own pattern, so rendering it cannot fail the same way.
              new Formatter(pBuf).format(fDescription, fVariables);
            } catch (Exception e) {
              LogMgr.publishException(e, "Malformed message description : %s", fDescription);
            }
          } else {
            pBuf.append(fDescription);
          }
          pBuf.append(sLineSeparator);
        }
        if (fDetails != null) {
          pBuf.append(fDetails);
          pBuf.append(sLineSeparator);
        }
      }

    } catch (Exception e) {
      // Any IOException from the Appendable is rethrown unchecked.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithAncestors) throws Exception {
    pWriter.writeStartTag("message");

    // fMsgType and fTimeStamp must be non-null here, because no fallback is applied.
    pWriter.writeAttribute("type", fMsgType.name());
    pWriter.writeAttribute("ts", Long.toString(fTimeStamp.getTime()));
    if (fAppContext != null) {
      pWriter.writeAttribute("appCtx", fAppContext);
    }
    if (fUser != null) {
      pWriter.writeAttribute("user", fUser);
    }
    pWriter.writeAttribute("thread", fThreadName);
    if (fDescription != null) {
      pWriter.writeAttribute("desc", fDescription);
      if (fVariables != null) {
        // Les 8 premieres variables sont dans des attributs "var1", "var2", ...
        int vLen = Math.min(NAME_VARS.length, fVariables.length);
        for (int i = 0; i < vLen; i++) {
          Object vVar = fVariables[i];
          pWriter.writeAttribute(NAME_VARS[i], vVar == null ? "" : vVar.toString());
        }
        // Les variables après la 8 veme sont mises en var9=, var10, etc.
        for (int i = NAME_VARS.length; i < fVariables.length; i++) {
          Object vVar = fVariables[i];
          // With ten variables, var1 to var8 come from NAME_VARS, then var9 and var10.
          pWriter.writeAttribute(("var").concat(Integer.toString(i + 1)), vVar == null ? "" : vVar.toString());
        }
      }
    }

    // Only a direct self-parent is excluded. The details come before the nested parent message.
    if (pWithAncestors && fParentMsg != null && !fParentMsg.equals(this)) {
      pWriter.writeEndOpenTag();
      if (fDetails != null) {
        pWriter.writeOpenTag("details");
        pWriter.writeText(fDetails);
        pWriter.writeCloseTag("details");
      }
      fParentMsg.writeAsXmlFormat(pWriter, true);
      pWriter.writeCloseTag("message");
    } else {
      if (fDetails != null) {
        pWriter.writeEndOpenTag();
        pWriter.writeOpenTag("details");
        pWriter.writeText(fDetails);
        pWriter.writeCloseTag("details");
        pWriter.writeCloseTag("message");
      } else {
        // An empty element when there are neither details nor a nested parent.
        pWriter.writeEndEmptyTag();
      }
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("type").valString(fMsgType.name());
    pJson.key("ts").valNumber(fTimeStamp.getTime());
    if (fAppContext != null) {
      pJson.key("appCtx").valString(fAppContext);
    }
    if (fUser != null) {
      pJson.key("user").valString(fUser);
    }
    pJson.key("thread").valString(fThreadName);
    if (fDescription != null) {
      pJson.key("desc").valString(fDescription);
    }
    if (fVariables != null) {
      pJson.key("vars").startArray();
      for (int i = 0; i < fVariables.length; i++) {
        pJson.valString(fVariables[i]);
      }
      pJson.endArray();
    }
    if (fDetails != null) {
      pJson.key("details").valString(fDetails);
    }
    // The parent chain is always written, since JSON output has no ancestor flag.
    if (fParentMsg != null) {
      pJson.key("parent");
      fParentMsg.writeJson(pJson);
    }
    pJson.endObject();
  }

  //==========================================================================

  protected void xInit() {
    fTimeStamp = new Date();
    fThreadName = Thread.currentThread().getName();
    IUser vUser = ThreadUser.getUser();
    if (vUser != null) {
      // An empty account is not recorded. getAccount must not return null.
      if (vUser.getAccount().length() > 0) {
        fUser = vUser.getAccount();
      }
      try {
        fAppContext = (String) vUser.getExtendedProperty(UserAbstract.PROP_appCtx);
      } catch (Exception e) {
        // Erreur en récupérant le contexte de l'utilisateur, on l'enlève pour éviter la boucle
        LogMgr.removeException(e);
        // Construction still succeeds, and the error text takes the place of the context.
        fAppContext = "Error: " + e.getMessage();
      }
    }
  }

  /**
   * Stringify the stack trace for the specified exception
   *
   * @param pThrowable the exception containing the stack trace
   * @return a string representation of the stack trace
   */
  protected String xReadStackTrace(Throwable pThrowable) {
    // On any failure, whatever was written so far is returned, possibly an empty string.
    CharArrayWriter vArray = new CharArrayWriter();

    try {
      PrintWriter vPrintWriter = new PrintWriter(vArray);
      pThrowable.printStackTrace(vPrintWriter);
      vPrintWriter.close();
    } catch (Exception e) {

    }
    return vArray.toString();
  }
}
