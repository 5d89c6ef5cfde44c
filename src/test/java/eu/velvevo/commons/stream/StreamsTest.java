/*
 * Exercises the byte and character containers of the stream package. It covers a growable blob
 * written in chunks and then read back in several ways. It covers a byte stream whose only content
 * comes from an overridden writeIn. It covers a char blob that acts at once as writer,
 * CharSequence and reader source. Each container is also checked through its copy, checksum,
 * comparison or transform paths.
 */
package eu.velvevo.commons.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamByteStream;
import eu.velvevo.commons.stream.chars.WriterClob;

class StreamsTest {

  /**
   * Fills the array with 'a' and puts a 'z' last, so any lost or misplaced tail shows up; a length
   * of zero fails on the write at index -1.
   */
  static byte[] bytes(int pLength) {
    byte[] vBytes = new byte[pLength];
    Arrays.fill(vBytes, (byte) 'a');
    vBytes[pLength - 1] = 'z';
    return vBytes;
  }

  @Test
  void blobSpansBuffersAndIsReadAgain() throws Exception {
    byte[] vContent = bytes(70000);
    OutputStreamBlob vBlob = new OutputStreamBlob();
    // A 100-byte head followed by the other 69900 bytes makes the second write append to content
    // already held.
    vBlob.write(vContent, 0, 100);
    vBlob.write(vContent, 100, vContent.length - 100);
    assertEquals(70000, vBlob.getLength());
    // Reading twice with the same flag shows that getInputStream(false) leaves the content
    // available for another read.
    assertArrayEquals(vContent, vBlob.getInputStream(false).readAllBytes());
    assertArrayEquals(vContent, vBlob.getInputStream(false).readAllBytes());
    // The content holds only 'a' and 'z', so its US-ASCII decoding is the expected text.
    assertEquals(new String(vContent, StandardCharsets.US_ASCII), vBlob.toString());
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vBlob.writeIn(vOut);
    assertArrayEquals(vContent, vOut.toByteArray());
    CRC32 vCrc = new CRC32();
    vBlob.computeCheckSum(vCrc);
    CRC32 vExpected = new CRC32();
    vExpected.update(vContent);
    assertEquals(vExpected.getValue(), vCrc.getValue());
    assertTrue(vBlob.isEqual(new ByteArrayInputStream(vContent)));
    // Arrays.copyOf pads the copy to 70001 bytes with one trailing zero byte; it must not match,
    // so an equal prefix alone is not enough.
    assertFalse(vBlob.isEqual(new ByteArrayInputStream(Arrays.copyOf(vContent, 70001))));

    OutputStreamBlob vCopy = new OutputStreamBlob();
    vCopy.writeFrom(vBlob, false);
    assertArrayEquals(vContent, vCopy.toBytes());
    vCopy.truncate();
    assertEquals(0, vCopy.getLength());
  }

  @Test
  void emptyBlobReadsAsEmpty() throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    // Every read path must cope with zero length; writeIn and computeCheckSum only have to finish
    // without throwing here.
    assertEquals("", vBlob.toString());
    assertEquals(0, vBlob.toBytes().length);
    vBlob.writeIn(new ByteArrayOutputStream());
    vBlob.computeCheckSum(new CRC32());
    assertTrue(vBlob.isEqual(new ByteArrayInputStream(new byte[0])));
  }

  @Test
  void byteStreamProducedByWriteIn() throws Exception {
    byte[] vContent = bytes(100000);
    OutputStreamByteStream vStream = new OutputStreamByteStream() {
      @Override
      public void writeIn(OutputStream pOut) throws Exception {
        // This override is the only source of content, so the input stream and the blob below both
        // get their bytes through it.
        pOut.write(vContent);
      }
    };
    assertArrayEquals(vContent, vStream.getInputStream(true).readAllBytes());
    // The stream was already read once above, yet the blob still has all 100000 bytes.
    IBlob vBlob = vStream.transformAsBlob();
    assertEquals(100000, vBlob.getLength());
  }

  @Test
  void clobIsWriterSequenceAndReader() throws Exception {
    WriterClob vClob = new WriterClob();
    // 'é' makes the text non-ASCII; length() counts chars, 70003 here, and index 70001 is the 'n'
    // of the trailing "end".
    String vText = "é".repeat(70000) + "end";
    vClob.write(vText);
    assertEquals(vText.length(), vClob.length());
    assertEquals('n', vClob.charAt(70001));
    assertEquals("end", vClob.subSequence(70000, 70003).toString());
    try (Reader vReader = vClob.getReader(false)) {
      StringWriter vOut = new StringWriter();
      vReader.transferTo(vOut);
      assertEquals(vText, vOut.toString());
    }
    StringBuilder vSb = new StringBuilder();
    vClob.writeIn(vSb);
    assertEquals(vText, vSb.toString());
  }
}
