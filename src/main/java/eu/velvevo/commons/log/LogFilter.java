/*
 * A log handler that writes one line per message to a Writer and skips message types in an
 * exclusion set filled at construction.
 */
package eu.velvevo.commons.log;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;

/**
 * Écrit dans un Writer le texte de chaque message dont le type n'est pas exclu.
 */
public class LogFilter implements ILogMsgHandlerAsObject, Closeable
{

  protected final Writer fWriter;

  protected final EnumSet<ILogMsg.LogType> fExcluded = EnumSet.noneOf(ILogMsg.LogType.class);

  public LogFilter(Writer pWriter, ILogMsg.LogType... pExcluded)
  {
    fWriter = pWriter;
    for(ILogMsg.LogType vType : pExcluded) fExcluded.add(vType);
  }

  @Override
  public void handleLogMsgAsObject(ILogMsg pLogMsg, String pContext)
  {
    if(fExcluded.contains(pLogMsg.getMsgType())) return;
    try {
      // The given pContext text, when present, replaces the message's own text format.
      fWriter.write(pContext != null ? pContext : pLogMsg.readAsTextFormat(true));
      fWriter.write('\n');
      // Each message is flushed at once, so its line passes the Writer's buffer before the call
      // returns.
      fWriter.flush();
    }
    catch(IOException e) {
      // I/O failures are rethrown, wrapped by LogMgr.wrapMessage.
      throw LogMgr.wrapMessage(e, "Log writing failed");
    }
  }

  @Override
  public void close() throws IOException
  {
    // Closing the filter closes the wrapped Writer.
    fWriter.close();
  }
}
