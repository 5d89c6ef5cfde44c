/*
 * Runs a blocking TCP accept loop, either on a new thread or on the caller's thread, and passes
 * each accepted socket to the subclass's xTreatConnection. The volatile stop flag is shared
 * between the controlling thread and the loop. Because accept times out every 3 seconds, a stop
 * request takes effect within about that delay, plus the time of any connection being handled. The
 * one-argument and host/port constructors start a daemon server at once; the no-argument one does
 * not.
 */
package eu.velvevo.commons.util.net;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class IpServerBase implements Runnable {
  
  // Source de tracage
  public final static TracePoint sTrace = TraceMgr.register(IpServerBase.class.getName(), "");
  
  // 0=Continue, 1=Stop
  private volatile int fStop = 0;
  
  // Port IP
  private int fPort = 0;
  
  // Back log (nb. max de connexions en attente d'accept() )
  private int fBackLog = 0;
  
  // InetAddress
  private InetAddress fHost = null;
  
  // Thread
  private Thread fThread = null;

  /** Constructeur */
  public IpServerBase() {
  }
  
  public IpServerBase(int pPort) {
    fPort = pPort;
    try {
      fHost = InetAddress.getLocalHost();
    }
    catch (Exception ex) {
      LogMgr.publishException(ex);
    }
    startServer(true); // true = demon
  }
  
  /** Constructeur */
  public IpServerBase(String pHost, int pPort) {
    try {
      fHost = InetAddress.getByName(pHost);
    }
    catch (Exception ex) {
      LogMgr.publishException(ex);
    }
    fPort = pPort;
    startServer(true); // true = demon
  }

  public String getHost() {
    return fHost.toString();
  }
  
  public int getPort() {
    return fPort;
  }

  public void setPort(int pPort) throws Exception {
    if (fThread != null && fStop == 0) {
      throw LogMgr.newException("Impossible de modifier le port lorsque le serveur est lanc\u00e9.");
    }
    fPort = pPort;
  }
  
  public void setHost(String pHost) throws Exception {
    if (fThread != null && fStop == 0) {
      throw LogMgr.newException("Impossible de modifier le port lorsque le serveur est lanc\u00e9.");
    }
    fHost = InetAddress.getByName(pHost);
  }

  /**
   * Stop le serveur<br />L'arr\u00eat n'est effectif qu'\u00e0 la sortie de l'attente 
   * de connexion en cours (ou du traitement de la connexion en cours).
   */
  public void stopServer() {
    fStop = 1;
  }

  public void startServer(boolean pDaemonMode) {
    // Asks any previous loop to stop and polls every 100 ms until its thread has ended, so the old
    // listening socket is closed before a new one is opened; this can block for the 3-second
    // accept timeout or longer.
    while (fThread != null && fThread.isAlive()) {
      fStop = 1;
      try {Thread.sleep(100);} catch(InterruptedException ex) {}
    }
    fStop = 0;
    fThread = new Thread(this);
    fThread.setDaemon(pDaemonMode);
    fThread.start();
  }
  
  public void startServerInCurrentThread() {
    while (fThread != null && fThread.isAlive()) {
      fStop = 1;
      try {Thread.sleep(100);} catch(InterruptedException ex) {}
    }
    fStop = 0;
    // The caller's thread is recorded so that a later start waits for this loop to end; run blocks
    // here until a stop is requested.
    fThread = Thread.currentThread();
    run();
  }
  
  @Override
  public void run() {
    try (ServerSocket vServerSocket = new ServerSocket(fPort, fBackLog, fHost)) {
        // Bounds each accept to 3000 ms so the loop can recheck fStop; the timeout arrives as a
        // SocketTimeoutException, which is an InterruptedIOException.
        vServerSocket.setSoTimeout(3000);
        if (sTrace.isEnabled()) LogMgr.publishTrace("SERVER " + fHost + ":" + fPort + ": waiting for connection");
        while (fStop == 0) {
          try {
            Socket vClientSocket = vServerSocket.accept();
            if (sTrace.isEnabled()) LogMgr.publishTrace("SERVER " + fHost + ":" + fPort + ": got a connection...");
            // The connection is handled on the server thread, so the next accept happens only
            // after this returns, and any exception it throws leaves the loop and closes the
            // listening socket.
            xTreatConnection(vClientSocket);
          }
          catch (InterruptedIOException ex) {
            // timeout de accept() : permet de tester fStop
          }
        }
    }
    catch (Exception ex) {
      LogMgr.publishException(ex);
    }
  }
  
  protected abstract void xTreatConnection(Socket pClientSocket);
}
