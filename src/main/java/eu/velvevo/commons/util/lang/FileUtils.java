/*
 * File helpers: recursive delete with retries, whole-file decoding into a CharBuffer, and byte
 * counts formatted with a scaled unit; tryDeleteFiles drives deleteFiles in a loop.
 */
package eu.velvevo.commons.util.lang;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class FileUtils
{
  public static boolean deleteFiles(File pFile)
  {
    // Children go first because a directory can only be deleted once it is empty; their results
    // are ignored, and only the final delete decides the return value.
    if(pFile.isDirectory()) {
      File[] vFiles = pFile.listFiles();
      if(vFiles != null) {
        for(int i = 0; i < vFiles.length; i++) {
          deleteFiles(vFiles[i]);
        }
      }
      return pFile.delete();
    }
    else {
      return pFile.delete();
    }
  }

  public static boolean tryDeleteFiles(File pFile, int pNbTry)
  {
    int i = 0;
    // pNbTry counts retries after the first attempt: with 2 there are three deletes and two 10 ms
    // pauses before false, and with 0 there is a single try.
    while(!deleteFiles(pFile)) {
      if(!pFile.exists()) return true; // Même si l'appel à delete() a échoué, l'objet n'existe plus
      if(i >= pNbTry) return false;
      try {
        Thread.sleep(10);
      }
      catch(InterruptedException e) {
        // Cancelled: the interrupt is kept for the caller and the file is left.
        Thread.currentThread().interrupt();
        return false;
      }
      i++;
    }
    return true;
  }

  public static CharBuffer getAsCharBuffer(final Path pSrc, final Charset pEncoding)
  {
    try {
      final byte[] vBytes = Files.readAllBytes(pSrc);
      // One char per byte is room enough for charsets that spend at least one byte per char; on
      // overflow or malformed input, decode returns a result other than underflow and the method
      // throws.
      final CharBuffer vResult = CharBuffer.allocate(vBytes.length);
      final CharsetDecoder vDec = pEncoding.newDecoder();
      final CoderResult vCoderRes = vDec.decode(ByteBuffer.wrap(vBytes), vResult, true);
      if(!vCoderRes.isUnderflow()) {
        throw new ScException("Decoding bytes failed " + vCoderRes);
      }
      // Flipped, so the buffer reads the decoded text.
      vResult.flip();
      return vResult;
    }
    catch(Exception ex) {
      throw TunneledException.wrap(ex);
    }
  }

  // Unités par niveau d'échelle : singulier puis pluriel
  private static List<String> BYTES_SIZE_UNIT_EN = List.of("Byte", "Bytes", "KB", "KB", "MB", "MB", "GB", "GB", "TB", "TB", "PB", "PB");
  private static List<String> BYTES_SIZE_UNIT_FR = List.of("Octet", "Octets", "Ko", "Ko", "Mo", "Mo", "Go", "Go", "To", "To", "Po", "Po");

  @Nullable
  public static String formatByteSize(@Nullable Long pBytes, @Nullable String pNbPattern, @Nullable String pGlobalPattern, @Nullable String pLanguage, @Nullable List<String> pUnitsArray)
  {
    if(pBytes == null || pBytes < 0) return null;
    int vScaleLevel = 0;
    float vNb = pBytes;
    final DecimalFormat vNbFormat = new DecimalFormat(pNbPattern != null ? pNbPattern : "#.##");
    final Locale vLocale = pLanguage != null ? Locale.forLanguageTag(pLanguage) : Locale.getDefault();
    vNbFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(vLocale));
    if(pGlobalPattern == null) pGlobalPattern = "{nb} {unit}";

    if(pUnitsArray == null && vLocale.getLanguage().equals("fr")) {
      pUnitsArray = BYTES_SIZE_UNIT_FR;
    }
    else if(pUnitsArray == null){
      pUnitsArray = BYTES_SIZE_UNIT_EN;
    }

    // Divides by 1024 until below 1024 or at level 5 (PB): 1536 becomes 1.5 at level 1, so index 3
    // picks KB and the default patterns give "1.5 KB". A custom unit list needs two entries for
    // each of the six levels.
    while(vNb >= 1024 && vScaleLevel != 5) {
      vNb /= 1024;
      vScaleLevel++;
    }

    final String vNbFormated = vNbFormat.format(vNb);
    // Only values above 1 take the plural, so 0 and exactly 1 both use the singular entry.
    final String vScaleStr = pUnitsArray.get(vScaleLevel * 2 + (vNb > 1 ? 1 : 0));
    return pGlobalPattern.replace("{unit}", vScaleStr).replace("{nb}", vNbFormated);
  }
}
