/*
 * Collects written bytes in a growing list of pooled 64 KiB buffers and serves them back as a
 * blob: as an InputStream, a byte array, a UTF-8 string, a checksum, or a copy into another
 * stream. Writers fill the buffer at fLastBuf up to fCount and call xGetNextBuf when it is full.
 * Readers walk every earlier buffer in full, then the last one up to fCount. The empty state is
 * EMPTYBUF with fLastBuf = -1 and fCount = 65536, so getLength gives 0 and the first write
 * allocates a buffer. Buffers go back to the pool only through closeStream.
 */
package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Checksum;

public class OutputStreamBlob extends OutputStream implements IBlobWritable {
  /**
   * Shared sentinel for the empty state; isFilled compares against this exact reference.
   */
  private static final byte[][] EMPTYBUF = new byte[0][];

  protected byte[][] fBuf = EMPTYBUF;
  protected int fLastBuf = -1;
  /**
   * Starts at the full-buffer value so the first write sees a full buffer and allocates; each
   * later buffer starts at 0.
   */
  protected int fCount = 65536;
  
  protected String fContentType = null;
  
  /**
   * Cette classe rend comme tous les inputStream disponibles par un blob, en gérant des inputStreams sur plusieurs buffers<br>
   * En fait cet inputstream encapsule un vecteur de buffers provenant de l'OutputStreamBlob
   */
  public class XBufferInputStream extends InputStream {
    protected int fPosBuf = 0;
    protected int fPos = 0;
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    /**
     * When true, closing this stream calls closeStream on the blob and returns all its buffers to
     * the pool.
     */
    protected boolean fCloseBufferStream = false;
    
    public XBufferInputStream(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }                    
    
    @Override
    public int available() throws IOException {
      // Adds what is left in the current buffer, every full buffer after it, then fCount for the
      // last one. Example: at buffer 0, position 100, with fLastBuf = 2 and fCount = 10: 65436 +
      // 65536 + 10 = 130982.
      int vRest = (fPosBuf < fLastBuf) ? 65536 - fPos : fCount - fPos;
      for (int i = fPosBuf + 1; i < fLastBuf; i++) {
        vRest += 65536;
      }
      if (fLastBuf > fPosBuf) {
        vRest += fCount;
      }
      return vRest;
    }    
    @Override
    public int read() throws IOException {
      if (fPosBuf < fLastBuf) {
        // At the end of a full buffer, moves to the next one; if that one is the last buffer,
        // control falls through to the fCount bound below.
        if (fPos < 65536) {
          return fBuf[fPosBuf][fPos++] & 0xFF;
        }
        fPosBuf++;
        fPos = 0;
        if (fPosBuf < fLastBuf) {
          return fBuf[fPosBuf][fPos++] & 0xFF;
        }
      }
      if (fPos < fCount) {
        return fBuf[fPosBuf][fPos++] & 0xFF;
      }
      return -1;
    }
    @Override
    public int read(byte b[], int pOff, int pLen) throws IOException {
      int vRead = 0;
      // Copies from the full buffers first and returns as soon as pLen is met; only the last
      // buffer is limited by fCount, and -1 comes back only when nothing was copied.
      while (fPosBuf < fLastBuf) {
        if (fPos < 65536) {
          int vLen = Math.min(pLen, 65536 - fPos);
          System.arraycopy(fBuf[fPosBuf], fPos, b, pOff, vLen);
          fPos += vLen;
          vRead += vLen;
          if (vLen == pLen) {
            return vRead;
          }
          pOff += vLen;
          pLen -= vLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      if (fPos < fCount) {
        int vLen = Math.min(pLen, fCount - fPos);
        System.arraycopy(fBuf[fPosBuf], fPos, b, pOff, vLen);
        fPos += vLen;
        return vRead + vLen;
      }
      return (vRead == 0) ? -1 : vRead;
    }    
    @Override
    public long skip(long n) throws IOException {
      // InputStream.skip reads and discards bytes through read(byte[], int, int), so the position
      // moves through the buffers in the same way.
      return super.skip(n);
    }    
    @Override
    public void mark(int readlimit) {
      // readlimit is not needed because every buffer stays in memory, so any saved position can be
      // restored exactly.
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }    
    @Override
    public boolean markSupported() {
      return true;
    }    
    @Override
    public void reset() throws IOException {
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }    
    @Override
    public void close() throws IOException {
      if (fCloseBufferStream) {
        closeStream();
      }
    }
  }
  
  /**
   * ********************** {@link IBlob} ************************
   */
  @Override
  public long getLength() {
    fillLazyBlob();
    // Full buffers count 65536 each plus fCount for the last one. Example: fLastBuf = 2, fCount =
    // 10 gives 131082; the empty state gives -65536 + 65536 = 0.
    return (long) fLastBuf * 65536 + fCount;
  }
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) {
    // Allocating one empty buffer when nothing was filled gives the reader a real fBuf[0] to
    // index, so it reports end of stream instead of failing.
    if (!isFilled()) {
      fillLazyBlob();
      if (!isFilled()) {
        xGetNextBuf();
      }
    }
    return new XBufferInputStream(pCloseWhenInputStreamIsClosed);
  }
  
  /**
   * *********************** Un peu de lazyness ************************
   */
  protected boolean isFilled() {
    return fBuf != EMPTYBUF;
  }
  /**
   * Subclasses override this to load their content on first use; getLength and getInputStream call
   * it before reading the buffers.
   */
  protected void fillLazyBlob() {
    // Pour que la classe soit lazy il suffit d'implanter cette méthode
  }


  /**
   * *********************** {@link OutputStream} ************************
   */
  @Override
  public void close() throws IOException {
  }
  @Override
  public void flush() throws IOException {
  }
  @Override
  public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
    // The last test catches int overflow of pOff + pLen, which would otherwise pass the upper
    // bound check.
    if ((pOff < 0) || (pOff > pBytes.length) || (pLen < 0) || (pOff + pLen > pBytes.length) || (pOff + pLen < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while (pLen > 0) {
      if (fCount >= 65536) {
        xGetNextBuf();
      }
      // Fills the current buffer only up to its 65536 limit; the loop fetches a new buffer for the
      // remainder.
      int vLen = Math.min(pLen, 65536 - fCount);
      System.arraycopy(pBytes, pOff, fBuf[fLastBuf], fCount, vLen);
      fCount += vLen;
      pOff += vLen;
      pLen -= vLen;
    }
  }
  @Override
  public void write(byte[] pBytes) throws IOException {
    write(pBytes, 0, pBytes.length);
  }
  @Override
  public void write(int pByte) throws IOException {
    if (fCount >= 65536) {
      xGetNextBuf();
    }
    fBuf[fLastBuf][fCount++] = (byte) pByte;
  }

  /*
   * Demande un nouveau buffer et le mets en place comme buffer de l'OutputStream
   */
  protected final void xGetNextBuf() {
    fLastBuf++;
    fCount = 0;
    // Grows the slot array to four slots past the new index, copying existing buffer references.
    // Example: from EMPTYBUF (length 0), fLastBuf becomes 0 and the array gets 4 slots.
    if (fBuf.length <= fLastBuf) {
      byte[][] vNew = new byte[fLastBuf + 4][];
      System.arraycopy(fBuf, 0, vNew, 0, fLastBuf);
      fBuf = vNew;
    }
    fBuf[fLastBuf] = PoolBuffers.popBytes64k();
  }
  
  @Override
  public String toString() {
    // Le string peut être sur plusieurs buffers
    return new String(toBytes(), StandardCharsets.UTF_8);
  }
  public byte[] toBytes() {
    long vLen = getLength();
    // A Java array can hold at most Integer.MAX_VALUE elements, so larger content cannot be
    // returned as one array.
    if (vLen >= Integer.MAX_VALUE) {
      throw new ScException("Blob too big : "+vLen);
    }
    byte[] vBytes = new byte[(int) vLen];
    int vOffset = 0;
    for (int i = 0; i < fLastBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, vOffset, 65536);
      vOffset += 65536;
    }
    // fLastBuf >= 0 skips the empty state, where fBuf has no slot to read.
    if (fLastBuf >= 0 && fCount > 0) {
      System.arraycopy(fBuf[fLastBuf], 0, vBytes, vOffset, fCount);
    }
    return vBytes;
  }
   
  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    for (int i = 0; i < fLastBuf; i++) {
      pStream.write(fBuf[i], 0, 65536);
    }
    if (fLastBuf >= 0 && fCount > 0) {
      pStream.write(fBuf[fLastBuf], 0, fCount);
    }
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    // The content already lives in memory, so the same instance serves as the blob.
    return this;
  }
  public void computeCheckSum(Checksum pCheckSum) throws Exception {
    for (int i = 0; i < fLastBuf; i++) {
      pCheckSum.update(fBuf[i], 0, 65536);
    }
    if (fLastBuf >= 0 && fCount > 0) {
      pCheckSum.update(fBuf[fLastBuf], 0, fCount);
    }
  }

  /**
   * Compare le contenu du flux en paramètre en lisant les buffers de OutputStreamBlob
   */
  public boolean isEqual(InputStream pIn) throws IOException {
    // The stream must hold exactly the blob's content. pIn is always closed, even after the first
    // mismatch.
    try {
      for (int i = 0; i < fLastBuf; i++) {
        byte[] vBuf = fBuf[i];
        for (int j = 0; j < 65536; j++) {
          if (pIn.read() != (vBuf[j] & 0xFF)) {
            return false;
          }
        }
      }
      if (fLastBuf >= 0 && fCount > 0) {
        byte[] vBuf = fBuf[fLastBuf];
        for (int j = 0; j < fCount; j++) {
          if (pIn.read() != (vBuf[j] & 0xFF)) {
            return false;
          }
        }
      }
      // Any extra byte left in pIn after the content counts as a mismatch.
      return pIn.read() == -1;
    } finally {
      pIn.close();
    }
  }
  
  @Override
  public void closeStream() {
    // Frees buffers 0 through fLastBuf and restores the same state as a new instance, so getLength
    // returns 0 afterwards.
    byte[][] vBytes = fBuf;
    for (int i = 0; i <= fLastBuf; i++) {
      PoolBuffers.freeBytes(vBytes[i]);
      vBytes[i] = null;
    }
    fBuf = EMPTYBUF;
    fCount = 65536;
    fLastBuf = -1;
  }

  @Override
  public void truncate() {
    closeStream();
    // Allocating right away leaves one empty buffer, so isFilled is true and getInputStream will
    // not call fillLazyBlob over the truncated content.
    xGetNextBuf();
  }
  
  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
    // With pConcat true, later writes are added after the current content; otherwise the content
    // is cleared first.
    if (!pConcat) {
      truncate();
    }
    return this;
  }
  
  @Override
  public void writeFrom(InputStream pInput, boolean pConcat) {
    try {
      if (!pConcat) {
        truncate();
      }
      while(true) {
        if (fCount >= 65536) {
          xGetNextBuf();
        }
        // Reads straight into the free space of the current buffer. The requested length is always
        // at least 1 here, so read either makes progress or returns -1.
        int vRead = pInput.read(fBuf[fLastBuf], fCount, 65536-fCount);
        if (vRead==-1) {
          return;
        }
        fCount+=vRead;
      }
    } catch(Exception e) {
      // Checked exceptions are wrapped because the method declares none; pInput is still closed by
      // the finally block below.
      throw TunneledException.wrap(e);
    } finally {
      try {
        pInput.close();
      } catch (Exception e) {
        // A failure to close is only logged, so it never hides the read result or an earlier
        // exception.
        LogMgr.publishException(e);
      }
    }
  }
  
  @Override
  public void writeFrom(IBlob pBlob, boolean pConcat) {
    try {
      // Passes false so that closing the stream inside writeFrom does not release pBlob's own
      // content.
      writeFrom(pBlob.getInputStream(false), pConcat);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }
}
