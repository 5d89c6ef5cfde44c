/*
 * Collects written characters in pooled 64K-char buffers and serves them as a CharSequence and as
 * a source for a Reader, Writer, Appendable or SAX handler. The constructor allocates the first
 * buffer, so fLastBuf is at least 0 from then on and every reader indexes fBuf[fLastBuf] with no
 * empty-state check. Every earlier buffer is full and the last one holds fCount chars. closeStream
 * keeps buffer 0 for reuse and returns the others to the pool.
 */
package eu.velvevo.commons.stream.chars;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.CharSeq;
import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

public class WriterClob extends Writer implements IClob {

  /**
   * Slot array for buffer references; xGetNextBuf doubles it when full, for example from 12 slots
   * to 24 when the 13th buffer is needed.
   */
  protected char[][] fBuf = new char[12][];
  protected int fLastBuf = -1;
  protected int fCount = 0;  
  protected String fContentType = null;
  
  /**
   * Like the byte reader, it reads the outer fields live; chars are unsigned, so no masking is
   * needed on read.
   */
  public class XBufferReader extends Reader {
    protected int fPosBuf = 0;
    protected int fPos = 0;
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    protected boolean fCloseBufferStream = false;
    
    public XBufferReader(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }        
    
    @Override
    public int read() throws IOException {
      if (fPosBuf < fLastBuf) {
        if (fPos < 65536) {
          return fBuf[fPosBuf][fPos++];
        }
        fPosBuf++;
        fPos = 0;
        if (fPosBuf < fLastBuf) {
          return fBuf[fPosBuf][fPos++];
        }
      }
      if (fPos < fCount) {
        return fBuf[fPosBuf][fPos++];
      }
      return -1;
    }    
    @Override
    public int read(char b[], int pOff, int pLen) throws IOException {
      int vRead = 0;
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
    public boolean ready() throws IOException {
      // The whole content is in memory, so a read never blocks.
      return true;
    }
    @Override
    public long skip(long n) throws IOException {
      return super.skip(n);
    }    
    @Override
    public void mark(int readlimit) {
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
  
  public WriterClob() {
    xGetNextBuf();
  }


  /**
   * *********************** {@link IClob} ************************
   */
  @Override
  public int length() {
    // Example: fLastBuf = 1, fCount = 5 gives 65541.
    return fLastBuf * 65536 + fCount;
  }

  /* (non-Javadoc)
   * @see java.lang.CharSequence#charAt(int)
   */
  @Override
  public char charAt(int pIndex) {
    // Example: pIndex 70000 maps to buffer 1, offset 4464. A negative index reaches the array
    // access and fails there with ArrayIndexOutOfBoundsException.
    int vIdxBuf = pIndex / 65536;
    int vOffset = pIndex % 65536;
    if (vIdxBuf > fLastBuf) {
      throw new IndexOutOfBoundsException();
    }
    // In the last buffer, only offsets below fCount hold written chars.
    if ((vIdxBuf == fLastBuf) && (vOffset >= fCount)) {
      throw new IndexOutOfBoundsException();
    }
    return fBuf[vIdxBuf][vOffset];
  }

  /* (non-Javadoc)
   * @see java.lang.CharSequence#subSequence(int, int)
   */
  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    // Builds the full String first, so the cost grows with the whole content, not with the range
    // size.
    return this.toString().subSequence(pStart, pEnd);
  }

  @Override
  public Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new XBufferReader(pCloseWhenInputStreamIsClosed);
  }


  /**
   * *********************** {@link Writer} ************************
   */
  @Override
  public void close() throws IOException {
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public void write(char[] pChars, int pOff, int pLen) throws IOException {
    // The last test catches int overflow of pOff + pLen.
    if ((pOff < 0) || (pOff > pChars.length) || (pLen < 0) || (pOff + pLen > pChars.length) || (pOff + pLen < 0)) {
      throw new IndexOutOfBoundsException();
    }
    while (pLen > 0) {
      if (fCount >= 65536) {
        xGetNextBuf();
      }
      int vLen = Math.min(pLen, 65536 - fCount);
      System.arraycopy(pChars, pOff, fBuf[fLastBuf], fCount, vLen);
      fCount += vLen;
      pOff += vLen;
      pLen -= vLen;
    }
  }
  
  @Override
  public void write(char[] pChars) throws IOException {
    write(pChars, 0, pChars.length);
  }
  
  @Override
  public void write(int pChar) throws IOException {
    if (fCount >= 65536) {
      xGetNextBuf();
    }
    fBuf[fLastBuf][fCount++] = (char)pChar;
  }

  /*
   * Demande un nouveau buffer et le mets en place comme buffer du Writer
   */
  protected final void xGetNextBuf() {
    fLastBuf++;
    fCount = 0;
    if (fBuf.length <= fLastBuf) {
      char[][] vNew = new char[fLastBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fLastBuf);
      fBuf = vNew;
    }
    fBuf[fLastBuf] = PoolBuffers.popChars64k();
  }

  @Override
  public String toString() {
    // Sizing the builder with length() avoids regrowing it while the buffers are appended.
    StringBuilder vBuf = new StringBuilder(length());
    for (int i = 0; i < fLastBuf; i++) {
      vBuf.append(fBuf[i], 0, 65536);
    }
    if (fCount > 0) {
      vBuf.append(fBuf[fLastBuf], 0, fCount);
    }
    return vBuf.toString();
  }
  
  public char[] toChars() {
    long vLen = length();
    if (vLen >= Integer.MAX_VALUE) {
      throw new ScException("Blob too big : "+vLen);
    }
    char[] vChars = new char[(int) vLen];
    int vOffset = 0;
    for (int i = 0; i < fLastBuf; i++) {
      System.arraycopy(fBuf[i], 0, vChars, vOffset, 65536);
      vOffset += 65536;
    }
    if (fCount > 0) {
      System.arraycopy(fBuf[fLastBuf], 0, vChars, vOffset, fCount);
    }
    return vChars;
  }
  
  @Override
  public void writeIn(Writer pOut) throws Exception {
    for (int i = 0; i < fLastBuf; i++) {
      pOut.write(fBuf[i], 0, 65536);
    }
    if (fCount > 0) {
      pOut.write(fBuf[fLastBuf], 0, fCount);
    }
  }

  @Override
  public void writeIn(Appendable pOut) throws Exception {
    // A StringBuilder can append char ranges directly; other Appendables get each range wrapped in
    // a CharSeq.
    if (pOut instanceof StringBuilder) {
      StringBuilder vOut = (StringBuilder) pOut;
      for (int i = 0; i < fLastBuf; i++) {
        vOut.append(fBuf[i], 0, 65536);
      }
      if (fCount > 0) {
        vOut.append(fBuf[fLastBuf], 0, fCount);
      }
    } else {
      for (int i = 0; i < fLastBuf; i++) {
        pOut.append(new CharSeq(fBuf[i], 0, 65536));
      }
      if (fCount > 0) {
        pOut.append(new CharSeq(fBuf[fLastBuf], 0, fCount));
      }
    }
  }

  @Override
  public void writeToSaxHandler(ContentHandler pContentHandler) throws Exception {
    // The text is delivered in pieces of at most 65536 chars; SAX allows character content to be
    // split across calls.
    for (int i = 0; i < fLastBuf; i++) {
      pContentHandler.characters(fBuf[i], 0, 65536);
    }
    if (fCount > 0) {
      pContentHandler.characters(fBuf[fLastBuf], 0, fCount);
    }
  }

  /**
   * *************** {@link IClob} *************
   */
  @Override
  public IClob transformAsClob() throws Exception {
    return this;
  }

  @Override
  public void closeStream() {
    char[][] vChars = fBuf;
    // Starts at 1 so buffer 0 stays in place, which keeps the invariant fLastBuf >= 0 and lets
    // writing restart without a pool call.
    for (int i = 1; i <= fLastBuf; i++) {
      PoolBuffers.freeChars(vChars[i]);
      vChars[i] = null;
    }
    fLastBuf = 0;
    fCount = 0;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  public void setContentType(String pContentType) {
    this.fContentType = pContentType;
  }
}
