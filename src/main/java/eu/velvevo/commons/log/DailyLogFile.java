package eu.velvevo.commons.log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * Écrit les messages dans un fichier par jour. Le chemin est le motif où <code>%s</code> est remplacé par le
 * jour (aaaa-mm-jj).
 */
public class DailyLogFile implements ILogMsgHandlerAsObject, Closeable
{

  protected final boolean fAppend;

  protected String fLogPathPattern;

  protected ILogMsg.LogType[] fExcluded = {};

  protected LocalDate fDay;

  protected LogFilter fFilter;

  /**
   * @param pAppend true pour compléter le fichier du jour s'il existe déjà, false pour le vider à sa première ouverture.
   */
  public DailyLogFile(boolean pAppend)
  {
    fAppend = pAppend;
  }

  public void setLogPathPattern(String pLogPathPattern)
  {
    fLogPathPattern = pLogPathPattern;
  }

  public void setExcluded(ILogMsg.LogType... pExcluded)
  {
    fExcluded = pExcluded;
  }

  @Override
  public synchronized void handleLogMsgAsObject(ILogMsg pLogMsg, String pContext)
  {
    // Checked on every message, so the first message of a new day closes the previous file and
    // opens a new one.
    LocalDate vToday = LocalDate.now();
    if(!vToday.equals(fDay)) {
      try {
        close();
        // LocalDate prints as yyyy-mm-dd, which fills the %s of the pattern. mkdirs creates any
        // missing folders.
        File vFile = new File(String.format(fLogPathPattern, vToday)).getAbsoluteFile();
        vFile.getParentFile().mkdirs();
        // Truncation happens only while fDay is null. After a day change fDay is set, so later
        // files are always appended.
        Writer vWriter = new OutputStreamWriter(new FileOutputStream(vFile, fAppend || fDay != null), StandardCharsets.UTF_8);
        fFilter = new LogFilter(vWriter, fExcluded);
        fDay = vToday;
      }
      catch(IOException e) {
        // fDay is left unchanged, so the next message tries to open the file again.
        throw LogMgr.wrapMessage(e, "Daily log file opening failed");
      }
    }
    fFilter.handleLogMsgAsObject(pLogMsg, pContext);
  }

  @Override
  public synchronized void close() throws IOException
  {
    if(fFilter != null) fFilter.close();
    fFilter = null;
  }
}
