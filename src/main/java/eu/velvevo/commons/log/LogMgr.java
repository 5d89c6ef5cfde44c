package eu.velvevo.commons.log;

import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Log Manager
 */
public abstract class LogMgr {

  /**
   * registered exceptions
   */
  protected static IdentityHashMap<Throwable, ILogMsg> sExceptions = new IdentityHashMap<>();

  /**
   * default dispatcher
   */
  protected static LogDispatcher sDefaultLogDispatcher = new LogDispatcher();

  /**
   * Thread specific dispatcher
   */
  protected static ThreadLocal<LogDispatcher> sThreadLogDispatcher = new ThreadLocal<>();

  //==========================================================================
  /**
   * Specific dispatcher
   */
  protected static class LogDispatcher {

    /**
     * As objects
     */
    protected SecuredBag<Object> fSubscribersAsObject = new SecuredBag<>();

    /**
     * As strings
     */
    protected SecuredBag<Object> fSubscribersAsString = new SecuredBag<>();

    public void subscribeAsObject(final ILogMsgHandlerAsObject pHandler) {
      fSubscribersAsObject.addOnce(pHandler);
    }

    public void subscribeAsObject(final ObjectOutputStream pStream) {
      fSubscribersAsObject.addOnce(pStream);
    }

    public void subscribeAsString(final PrintStream pStream) {
      fSubscribersAsString.addOnce(pStream);
    }

    public void subscribeAsString(final Writer pStream) {
      fSubscribersAsString.addOnce(pStream);
    }

    public boolean unsubscribeAsObject(final ILogMsgHandlerAsObject pHandler) {
      return fSubscribersAsObject.remove(pHandler);
    }

    public boolean unsubscribeAsObject(final ObjectOutputStream pStream) {
      return fSubscribersAsObject.remove(pStream);
    }

    public boolean unsubscribeAsString(final PrintStream pStream) {
      return fSubscribersAsString.remove(pStream);
    }

    public boolean unsubscribeAsString(final Writer pStream) {
      return fSubscribersAsString.remove(pStream);
    }

    /**
     * String subscribers are removed and closed before object subscribers, so a close failure
     * published here still reaches the object subscribers of the default dispatcher. Failures
     * while closing the object subscribers reach only a thread dispatcher, if one exists.
     */
    public void unsubscribeAll(boolean pTryCloseSubscribers) {
      List<Object> vSubscribers = fSubscribersAsString.removeAll();
      if (pTryCloseSubscribers) {
        tryCloseSubscribers(vSubscribers);
      }
      vSubscribers = fSubscribersAsObject.removeAll();
      if (pTryCloseSubscribers) {
        tryCloseSubscribers(vSubscribers);
      }
    }

    /**
     * Only Closeable subscribers are closed, System.out and System.err aside. A failing close is
     * published and the loop goes on, so one bad subscriber does not leave the rest open.
     */
    protected void tryCloseSubscribers(List<Object> pSubscribers) {
      for (Object vObject : pSubscribers) {
        if (vObject instanceof Closeable && vObject != System.out && vObject != System.err) {
          try {
            ((Closeable) vObject).close();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }

    /**
     * Each subscriber is locked on itself while it is written to, so concurrent publishers do not
     * interleave lines on one shared stream. A subscriber that fails is unsubscribed, and later
     * messages skip it.
     */
    public void publishMessage(final ILogMsg pLogMsg) {
      String vMessage = null;
      for (final Object vSubscriber : fSubscribersAsObject.asFrozenList()) {
        synchronized (vSubscriber) {
          // An ObjectOutputStream receives the message object itself and never needs the text
          // rendering.
          if (vSubscriber instanceof ObjectOutputStream vObjectStream) {
            try {
              vObjectStream.writeObject(pLogMsg);
              // Sent at once, and not kept in the stream's table of written objects.
              vObjectStream.reset();
              vObjectStream.flush();
            } catch (final IOException e) {
              // Si erreur : desenregistrement d'office
              unsubscribeAsObject(vObjectStream);
            }
          } else if (vSubscriber instanceof ILogMsgHandlerAsObject) {
            // The text is rendered at most once per publish, on first need, and shared with every
            // handler and string subscriber. With only ObjectOutputStream subscribers it is never
            // built.
            if (vMessage == null) {
              vMessage = pLogMsg.readAsTextFormat(true);
            }
            try {
              ((ILogMsgHandlerAsObject) vSubscriber).handleLogMsgAsObject(pLogMsg, vMessage);
            } catch (final Exception e) {
              // Si erreur : desenregistrement d'office
              unsubscribeAsObject((ILogMsgHandlerAsObject) vSubscriber);
            }
          }
        }
      }
      List<Object> vSubscribers = fSubscribersAsString.asFrozenList();
      // With no string subscribers and no handler, the message is never rendered to text.
      if (vSubscribers.size() > 0) {
        if (vMessage == null) {
          vMessage = pLogMsg.readAsTextFormat(true);
        }
        for (final Object vSubscriber : vSubscribers) {
          synchronized (vSubscriber) {
            // PrintStream and PrintWriter swallow IOException, so checkError is their only failure
            // signal. PrintWriter must be tested before Writer, because it is itself a Writer.
            if (vSubscriber instanceof PrintStream vPrintStream) {
              vPrintStream.println(vMessage);
              vPrintStream.flush();
              if (vPrintStream.checkError()) {
                // si errors : désabonnement d'office
                unsubscribeAsString(vPrintStream);
              }
            } else if (vSubscriber instanceof PrintWriter vPrintWriter) {
              vPrintWriter.println(vMessage);
              vPrintWriter.flush();
              if (vPrintWriter.checkError()) {
                // si errors : désabonnement d'office
                unsubscribeAsString(vPrintWriter);
              }
            } else if (vSubscriber instanceof Writer vWriter) {
              // A plain Writer throws on failure instead. The line ends with '\n' rather than the
              // system line separator used inside the rendered text.
              try {
                vWriter.write(vMessage);
                vWriter.write('\n');
                vWriter.flush();
              } catch (final Exception e) {
                // Si erreur : desenregistrement d'office
                unsubscribeAsString(vWriter);
              }
            }
          }
        }
      }
    }

    /**
     * Used to drop a thread dispatcher once its last subscriber is gone.
     */
    public boolean isDispatcherEmpty() {
      return fSubscribersAsObject.asFrozenList().size() == 0 && fSubscribersAsString.asFrozenList().size() == 0;
    }
  }

  //==========================================================================

  /**
   * Ajoute un message <code>Exception</code> à une exception (Peu importe que les tunnels soient largement ouverts). Ne publie pas le message. Voir aussi la
   * documentation de {@link TunneledException}
   *
   * @param pException L'exception pour laquelle dont ajouté/associé le message, <code>null</code> non autorisé.
   * @param pLogMsg   Le message à ajouter/associer à l'exception. Si pLogMsg est <code>null</code> ne fait rien.
   * @return La même exception que pException.
   */
  public static <T extends Throwable> T addMessage(T pException, ILogMsg pLogMsg) {
    // False: the message is chained without a parent built from the exception. The string
    // overloads pass true. The original, still-wrapped exception is returned, so the caller can
    // rethrow the same object.
    xPush(TunneledException.unwrap(pException), pLogMsg, false);
    return pException;
  }

  /**
   * Comme {@link #addMessage(Throwable, ILogMsg)} mais emballe pException dans une {@link TunneledException} si c'en n'est pas déjà une.
   */
  public static RuntimeException wrapMessage(Throwable pException, ILogMsg pLogMsg) {
    // The message is attached to the unwrapped exception before wrapping, so lookups through
    // either form find it.
    return TunneledException.wrap(addMessage(pException, pLogMsg));
  }

  /**
   * Ajoute un message <code>String</code> à une exception (Peu importe que les tunnels soient largement ouverts). Ne publie pas le message. Voir aussi la
   * documentation de {@link TunneledException}
   *
   * @param pException L'exception pour laquelle dont ajouté/associé le message, <code>null</code> non autorisé.
   * @param pDescription La description du message
   * @param pVariables Les variables associées à la description
   * @return La même exception que pException.
   */
  public static <T extends Throwable> T addMessage(T pException, String pDescription, Object... pVariables) {
    ILogMsg vLogMsg = new LogMsg(pDescription, pVariables);
    xPush(TunneledException.unwrap(pException), vLogMsg, true);
    return pException;
  }

  /**
   * Comme {@link #addMessage(Throwable, String, Object...)} mais emballe pException dans une {@link TunneledException} si c'en n'est pas déjà une.
   */
  public static RuntimeException wrapMessage(Throwable pException, String pDescription, Object... pVariables) {
    return TunneledException.wrap(addMessage(pException, pDescription, pVariables));
  }

  /**
   * Ajoute un message <code>String</code> typé à une exception (Peu importe que les tunnels soient largement ouverts). Ne publie pas le message. Voir aussi la
   * documentation de {@link TunneledException}
   *
   * @param pException L'exception pour laquelle dont ajouté/associé le message, <code>null</code> non autorisé.
   * @param pDescription La description du message
   * @param pType Le type de message (Error, Warning, etc.), si <code>null</code>, type par défaut utilisé.
   * @param pVariables Les variables associées à la description
   * @return La même exception que pException.
   */
  public static <T extends Throwable> T addMessage(T pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    ILogMsg vLogMsg = new LogMsg(pDescription, pType, pVariables);
    xPush(TunneledException.unwrap(pException), vLogMsg, true);
    return pException;
  }

  /**
   * Comme {@link #addMessage(Throwable, String, eu.velvevo.commons.log.ILogMsg.LogType, Object...)} mais emballe pException dans une {@link TunneledException} si
   * c'en n'est pas déjà une.
   */
  public static RuntimeException wrapMessage(Throwable pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    return TunneledException.wrap(addMessage(pException, pDescription, pType, pVariables));
  }

  /**
   * Retourne le {@link ILogMsg} associé à l'exception spécifiée et l'enlève de la liste des messages. Si aucun message associé, le créé à partir de l'exception.
   * <p>
   * Utilise {@link TunneledException#unwrap(Throwable)} si besoin.
   */
  public static ILogMsg getMessage(Throwable pException) {
    ILogMsg vLogMsg = null;
    // Every access to sExceptions holds its lock, because the IdentityHashMap is not synchronized.
    // Keys compare by identity, so two equal but distinct exceptions keep separate chains.
    synchronized (sExceptions) {
      // Removing makes a chain consumable once. A second call returns only a fresh message built
      // from the exception.
      vLogMsg = sExceptions.remove(TunneledException.unwrap(pException));
      if (vLogMsg == null) {
        vLogMsg = new LogMsg(pException);
      }
    }
    return vLogMsg;
  }

  /**
   * Regarde le {@link ILogMsg} associé à l'exception spécifiée. Si aucun message associé, le créé à partir de l'exception. A l'inverse de la méthode précédente
   * l'exception n'est pas enlevée de la liste des messages.
   * <p>
   * utilise {@link TunneledException#unwrap(Throwable)} si besoin.
   */
  public static ILogMsg peekMessage(Throwable pException) {
    ILogMsg vLogMsg = null;
    synchronized (sExceptions) {
      // Unlike getMessage, the entry stays registered and is counted towards the 100-entry limit
      // of xPush.
      vLogMsg = sExceptions.get(TunneledException.unwrap(pException));
      if (vLogMsg == null) {
        vLogMsg = new LogMsg(pException);
      }
    }
    return vLogMsg;
  }

  //==========================================================================

  /**
   * Emballe le message spécifié dans une nouvelle exception.
   *
   * @param pMessage Le message à emballer
   * @return L'exception créée, comme {@link ScException}
   */
  public static ScException newException(ILogMsg pMessage) {
    // créé l'exception
    ScException vExc = new ScException();

    // ajoute le message
    addMessage(vExc, pMessage);
    // The message lives in sExceptions, keyed by vExc, until it is taken by getMessage or
    // publishException, removed, or flushed by the overflow in xPush.
    return vExc;
  }

  /**
   * Crée une nouvelle exception.
   *
   * @param pDescription La description du message
   * @param pVariables Les variables associées à la description
   * @return L'exception créée, comme {@link ScException}
   */
  public static ScException newException(String pDescription, Object... pVariables) {
    // créé l'exception
    ScException vExc = new ScException();

    // ajoute le message
    addMessage(vExc, pDescription, pVariables);
    // Here the chain also receives a root message built from vExc, carrying the stack trace of
    // this creation point.
    return vExc;
  }

  /**
   * Crée une nouvelle exception.
   *
   * @param pDescription La description du message
   * @param pType Le type de message (Error, Warning, etc.), si <code>null</code>, type par défaut utilisé.
   * @param pVariables Les variables associées à la description
   * @return L'exception créée, comme {@link ScException}
   */
  public static ScException newException(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    // créé l'exception
    ScException vExc = new ScException();

    // ajoute le message
    addMessage(vExc, pDescription, pType, pVariables);
    return vExc;
  }

  //==========================================================================

  /**
   * Enlève le message associé à l'exception spécifiée, sans le publier.
   */
  public static void removeException(Throwable pException) {
    synchronized (sExceptions) {
      sExceptions.remove(TunneledException.unwrap(pException));
    }
  }

  /*
   * Les types de publications : * Exceptions : 1)
   * sans référence ; 2) avec référence sans ajout de données supplémentaires; 3) avec référence et ajout de données supplémentaires * Tracing : 1) avec
   * variable(s); 2) sans variable
   */

  /**
   * 1) Crée et publie une exception (sans avoir à l'instancier)
   *
   * @param pDescription La description du message
   * @param pVariables Les variables associées à la description
   */
  public static void publishException(String pDescription, Object... pVariables) {
    // The new exception is registered and then removed at once by getMessage, so nothing is left
    // in sExceptions.
    publishException(newException(pDescription, pVariables));
  }

  /**
   * 1) Crée et publie une exception (sans avoir à l'instancier)
   *
   * @param pDescription La description du message
   * @param pType Le type de message (Error, Warning, etc.), si <code>null</code>, type par défaut utilisé.
   * @param pVariables Les variables associées à la description
   */
  public static void publishException(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    publishException(newException(pDescription, pType, pVariables));
  }

  /**
   * 2) Publie une exception avec le message qui lui est associé, ou à défaut un message créé à partir de l'exception
   *
   * @param pException L'exception
   */
  public static void publishException(Throwable pException) {
    // retrieve the message associated with the exception, or a message built from the exception
    ILogMsg vLogMsg = getMessage(TunneledException.unwrap(pException));
    // getMessage removes the entry, so publishing the same exception again emits only a message
    // rebuilt from it.
    xPublish(vLogMsg);
  }

  /**
   * 3) Publie une exception en ajoutant un nouveau message qui reference la source de l'erreur, eventuellement d'autres infos
   *
   * @param pException L'exception
   * @param pDescription La description du message
   * @param pVariables Les variables associées à la description
   */
  public static void publishException(Throwable pException, String pDescription, Object... pVariables) {
    // Unwrapping once here lets addMessage and publishException work on the same key object.
    Throwable vExc = TunneledException.unwrap(pException);
    addMessage(vExc, pDescription, pVariables);
    publishException(vExc);
  }

  /**
   * 3) Publie une exception en ajoutant un nouveau message qui reference la source de l'erreur, eventuellement d'autres infos
   *
   * @param pException L'exception
   * @param pDescription La description du message
   * @param pType Le type de message (Error, Warning, etc.), si <code>null</code>, type par défaut utilisé.
   * @param pVariables Les variables associées à la description
   */
  public static void publishException(Throwable pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    Throwable vExc = TunneledException.unwrap(pException);
    addMessage(vExc, pDescription, pType, pVariables);
    publishException(vExc);
  }

  /**
   * Publie tous les messages associés à des exceptions, sans les enlever.
   */
  public static void publishExceptionsAll() {
    // Subscribers run while the sExceptions lock is held, so a subscriber that blocks stalls every
    // thread that adds or reads exception messages.
    synchronized (sExceptions) {
      for (ILogMsg vMsg : sExceptions.values()) {// Le listener doit traiter tous les messages
        xPublish(vMsg);
      }
    }
  }

  //==========================================================================

  /**
   * Publie un Log Message (Pratique), ne gère pas les messages d'exceptions en attente.
   * <p>
   * L'utilisation préconisée de cette méthode est de publier directement un message précédemment remonté via {@link #getMessage(Throwable)}.
   *
   * @param pMessage Le message à publier
   */
  public static void publishMessage(ILogMsg pMessage) {
    // Null is ignored, matching the null handling of xPush.
    if (pMessage != null) {
      xPublish(pMessage);
    }
  }

  //==========================================================================

  /**
   * Publie une trace de type Info.
   *
   * @param pDescription La description du message
   * @param pVariables Les variables associées à la description
   */
  public static void publishTrace(String pDescription, Object... pVariables) {
    xPublish(new LogMsg(pDescription, ILogMsg.LogType.Info, pVariables));
  }

  /**
   * Publie une trace pour un type spécifié
   *
   * @param pDescription La description du message
   * @param pType Le type de message (Error, Warning, etc.), si <code>null</code>, type par défaut utilisé.
   * @param pVariables Les variables associées à la description
   */
  public static void publishTrace(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
    xPublish(new LogMsg(pDescription, pType, pVariables));
  }

  //==========================================================================

  /**
   * Souscrire en tant qu'object au dispatcher
   *
   * @param pHandler L'handler à ajouter
   * @param pCurrentThreadOnly Si <code>true</code> ne publie que les message du thread courant
   */
  public static void subscribeAsObject(final ILogMsgHandlerAsObject pHandler, boolean pCurrentThreadOnly) {
    // The thread dispatcher is created on demand. Messages published from this thread then reach
    // both dispatchers, so a subscriber registered in both receives each one twice.
    if (pCurrentThreadOnly) {
      xGetOrCreateCurrentThreadLogDisp().subscribeAsObject(pHandler);
    } else {
      sDefaultLogDispatcher.subscribeAsObject(pHandler);
    }
  }

  /**
   * Souscrire au dispatcher en tant qu'object
   *
   * @param pStream Le stream a ajouter
   * @param pCurrentThreadOnly Si <code>true</code> ne publie que les message du thread courant
   */
  public static void subscribeAsObject(final ObjectOutputStream pStream, boolean pCurrentThreadOnly) {
    if (pCurrentThreadOnly) {
      xGetOrCreateCurrentThreadLogDisp().subscribeAsObject(pStream);
    } else {
      sDefaultLogDispatcher.subscribeAsObject(pStream);
    }
  }

  /**
   * Souscrire au dispatcher en tant que texte
   *
   * @param pStream Le stream a ajouter
   * @param pCurrentThreadOnly Si <code>true</code> ne publie que les messages du thread courant
   */
  public static void subscribeAsString(final PrintStream pStream, boolean pCurrentThreadOnly) {
    if (pCurrentThreadOnly) {
      xGetOrCreateCurrentThreadLogDisp().subscribeAsString(pStream);
    } else {
      sDefaultLogDispatcher.subscribeAsString(pStream);
    }
  }

  /**
   * Souscrire au dispatcher en tant que texte
   *
   * @param pStream Le stream a ajouter
   * @param pCurrentThreadOnly Si <code>true</code> ne publie que les messages du thread courant
   */
  public static void subscribeAsString(final Writer pStream, boolean pCurrentThreadOnly) {
    if (pCurrentThreadOnly) {
      xGetOrCreateCurrentThreadLogDisp().subscribeAsString(pStream);
    } else {
      sDefaultLogDispatcher.subscribeAsString(pStream);
    }
  }

  /**
   * 
   * Se dé-souscrire au dispatcher en tant qu'object
   * 
   * @param pHandler L'handler à enlever
   * @param pCurrentThreadOnly Si <code>true</code> se dé-souscrit du dispatcher du thread courant
   * 
   * @return <code>true</code> si le listener a été désinscrit
   * 
   */
  public static boolean unsubscribeAsObject(final ILogMsgHandlerAsObject pHandler, boolean pCurrentThreadOnly) {
    // Returns false when this thread has no dispatcher.
    boolean vResult = false;
    if (pCurrentThreadOnly) {
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp != null) {
        vResult = vDisp.unsubscribeAsObject(pHandler);
        // An empty thread dispatcher is discarded, so xPublish skips it and the ThreadLocal no
        // longer holds it.
        if (vDisp.isDispatcherEmpty()) {
          sThreadLogDispatcher.set(null);
        }
      }
    } else {
      vResult = sDefaultLogDispatcher.unsubscribeAsObject(pHandler);
    }
    return vResult;
  }

  /**
   * 
   * Se dé-souscrire au dispatcher en tant qu'object
   * 
   * @param pStream Le stream à enlever
   * @param pCurrentThreadOnly Si <code>true</code> se dé-souscrit du dispatcher du thread courant
   * 
   * @return <code>true</code> si le listener a été désinscrit
   * 
   */
  public static boolean unsubscribeAsObject(final ObjectOutputStream pStream, boolean pCurrentThreadOnly) {
    boolean vResult = false;
    if (pCurrentThreadOnly) {
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp != null) {
        vResult = vDisp.unsubscribeAsObject(pStream);
        if (vDisp.isDispatcherEmpty()) {
          sThreadLogDispatcher.set(null);
        }
      }
    } else {
      vResult = sDefaultLogDispatcher.unsubscribeAsObject(pStream);
    }
    return vResult;
  }

  /**
   * 
   * Se dé-souscrire au dispatcher en tant que texte
   * 
   * @param pStream Le stream à enlever
   * @param pCurrentThreadOnly Si <code>true</code> se dé-souscrit du dispatcher du thread courant
   * 
   * @return <code>true</code> si le listener a été désinscrit
   * 
   */
  public static boolean unsubscribeAsString(final PrintStream pStream, boolean pCurrentThreadOnly) {
    boolean vResult = false;
    if (pCurrentThreadOnly) {
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp != null) {
        vResult = vDisp.unsubscribeAsString(pStream);
        if (vDisp.isDispatcherEmpty()) {
          sThreadLogDispatcher.set(null);
        }
      }
    } else {
      vResult = sDefaultLogDispatcher.unsubscribeAsString(pStream);
    }
    return vResult;
  }

  /**
   * 
   * Se dé-souscrire au dispatcher en tant que texte
   * 
   * @param pStream Le stream à enlever
   * @param pCurrentThreadOnly Si <code>true</code> se dé-souscrit du dispatcher du thread courant
   * 
   * @return <code>true</code> si le listener a été désinscrit
   * 
   */
  public static boolean unsubscribeAsString(final Writer pStream, boolean pCurrentThreadOnly) {
    boolean vResult = false;
    if (pCurrentThreadOnly) {
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp != null) {
        vResult = vDisp.unsubscribeAsString(pStream);
        if (vDisp.isDispatcherEmpty()) {
          sThreadLogDispatcher.set(null);
        }
      }
    } else {
      vResult = sDefaultLogDispatcher.unsubscribeAsString(pStream);
    }
    return vResult;
  }

  /**
   * Désinscrit tous les listeners du dispatcher par défaut.
   * 
   * @param pTryCloseSubscribers Si <code>true</code>, tente de fermer tous les listeners qui sont des {@link Closeable}
   */
  public static void unsubscribeAll(boolean pTryCloseSubscribers) {
    // Thread dispatchers keep their subscribers.
    sDefaultLogDispatcher.unsubscribeAll(pTryCloseSubscribers);
  }

  /**
   * Renvoie un objet parser XML adapté à la représentation des messages de log sous forme XML
   */
  public static IObjectLoader<ILogMsg> createLogXmlParser() {
    return new LogXmlParser();
  }

  //==========================================================================

  /**
   * Publie un message d'erreur sur le canal par défaut et sur le canal spécifique au thread courant s'il existe.
   */
  protected static void xPublish(ILogMsg pLogMsg) {
    // canal par défaut
    sDefaultLogDispatcher.publishMessage(pLogMsg);
    // canal thread
    LogDispatcher vDisp = sThreadLogDispatcher.get();
    if (vDisp != null) {
      vDisp.publishMessage(pLogMsg);
    }
  }

  /**
   * Enregistre un {@link ILogMsg} pour une exception.
   *
   * @param pException L'exception pour laquelle enregistrer un message, ne doit pas être null.
   * @param pLogMsg Le message d'erreur à enregistrer, s'il est null ne fait rien
   * @param pAddExceptionMessage Si aucun message n'est encore enregistré pour pException, rattache à pLogMsg un message parent construit à partir de
   *   l'exception.
   */
  protected static void xPush(Throwable pException, ILogMsg pLogMsg, boolean pAddExceptionMessage) {
    // A null message changes nothing and takes no lock.
    if (pLogMsg == null) {
      return;
    }
    synchronized (sExceptions) {
      // Quel message a déjà été associé à cette exception ?
      ILogMsg vLogMsg = sExceptions.get(pException);
      if (vLogMsg != null) {
        // The new message becomes the head of the chain, and the existing chain hangs above its
        // topmost ancestor. Pushing A then B gives B -> A -> the exception message, when A was
        // pushed with true.
        pLogMsg.getFirstAncestorMsg().setParentMsg(vLogMsg);
      } else {
        if (pAddExceptionMessage) {
          // Only the first push for an exception can add the root built from it. Later pushes
          // reuse the existing chain.
          pLogMsg.getFirstAncestorMsg().setParentMsg(new LogMsg(pException));
        }
      }
      // evite l'accumulation d'erreur au-delà de 100 exceptions suivies
      if (sExceptions.size() > 100) {
        try {
          publishMessage(new LogMsg("Too many exceptions tracked by LogMgr. Alls exceptions tracked will be published and removed.", ILogMsg.LogType.Error));
          for (ILogMsg vMsg : sExceptions.values()) {// Le listener doit traiter tous les messages
            xPublish(vMsg);
          }
          sExceptions.clear();
        } catch (Exception e) {
          sExceptions.clear();
          // The reentrant call to xPush registers e in the emptied map, and getMessage removes it
          // at once, so the flush does not repeat.
          publishException(e, "Publishing all tracked exception failed.");
        }
      }
      // et enfin l'enregistrement du message.
      sExceptions.put(pException, pLogMsg);
    }
  }

  /**
   * Creates and stores a dispatcher for the calling thread only. It stays until it is emptied
   * through an unsubscribe with pCurrentThreadOnly true.
   */
  protected static LogDispatcher xGetOrCreateCurrentThreadLogDisp() {
    LogDispatcher vDisp = sThreadLogDispatcher.get();
    if (vDisp == null) {
      vDisp = new LogDispatcher();
      sThreadLogDispatcher.set(vDisp);
    }
    return vDisp;
  }

}
