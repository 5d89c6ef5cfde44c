/*
 * A shared executor for background tasks that runs on daemon threads, so pending work does not
 * keep the JVM alive. The cached pool reuses idle threads and creates one when all are busy.
 */
package eu.velvevo.commons.util.lang;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LangUtils
{

  /** Threads démons réutilisés pour les tâches de fond. */
  private static final ExecutorService sThreadProvider = Executors.newCachedThreadPool(pRunnable -> {
    Thread vThread = new Thread(pRunnable);
    vThread.setDaemon(true);
    return vThread;
  });

  public static Executor getThreadProvider()
  {
    return sThreadProvider;
  }
}
