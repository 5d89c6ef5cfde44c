/*
 * A socket server that, for each accepted connection, subscribes a UTF-8 writer on the client's
 * output stream to LogMgr, so messages published afterwards are sent to that client as text.
 */
package eu.velvevo.commons.log;

import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import eu.velvevo.commons.util.net.IpServerBase;

/**
 * Serveur IP : chaque connexion reçoit le texte des messages publiés ensuite.
 */
public class IpServerLogs extends IpServerBase
{

  public IpServerLogs(String pHost, int pPort)
  {
    super(pHost, pPort);
  }

  public IpServerLogs(int pPort)
  {
    super(pPort);
  }

  @Override
  protected void xTreatConnection(Socket pClientSocket)
  {
    try {
      // If the stream cannot be obtained, the failure is published as a log exception instead of
      // being thrown.
      LogMgr.subscribeAsString(new OutputStreamWriter(pClientSocket.getOutputStream(), StandardCharsets.UTF_8), false);
    }
    catch(Exception e) {
      LogMgr.publishException(e);
    }
  }
}
