/*
 * Exposes the bytes pushed into writeIn(OutputStream) as a pull-style InputStream by joining them
 * with a pipe. getInputStream creates the pipe once and runs run on a thread from
 * LangUtils.getThreadProvider(), because both ends of a Java pipe must not be used from the same
 * thread. transformAsBlob skips the pipe and writes synchronously into an OutputStreamBlob.
 */
package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Implantation d'un IByteStream basé sur un OutputStream comptant un thread d'écoute<br>
 */
public abstract class OutputStreamByteStream implements IByteStream, Runnable {

  protected InputStream fInputSrc = null;
  protected PipedOutputStream fOutPut = null;

  protected OutputStreamByteStream() {
  }

  @Override
  public void run() {        
    try {
      // Closing fOutPut in finally gives the reader an end of stream even if writeIn fails; such a
      // failure is only logged, so the reader sees a shorter stream.
      writeIn(fOutPut);
    } catch (Exception e) {
      LogMgr.publishException(e);
    } finally {
      try {
        fOutPut.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) {
    // Later calls return the same pipe stream, so the content is produced only once.
    if (fInputSrc == null) {
      try {
        fInputSrc = new PipedInputStream();
        fOutPut = new PipedOutputStream((PipedInputStream) fInputSrc);
        LangUtils.getThreadProvider().execute(this);
      } catch (IOException e) {
        throw TunneledException.wrap(e);
      }
    }
    return fInputSrc;
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    writeIn(vBlob);
    // Releases any pipe opened earlier by getInputStream, since the content now lives in the blob.
    closeStream();
    return vBlob;
  }

  @Override
  public void closeStream() {
    // Both ends are null until getInputStream runs, so each is checked on its own.
    if (fInputSrc != null) {
      try {
        fInputSrc.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    if (fOutPut != null) {
      try {
        fOutPut.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
  
}
