package eu.velvevo.commons.util.io

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * This class is intended to provide a rapid detection of files types.
 * All it need in a provided Magic Number and the file type will be detected by this one.
 * If fails to access the file because of exception it will return false.
 *
 * Supported FileType for testing can be added through providing another Test.<br>
 * Predefined TestCases can be found as public properties of this object.
 */
class MagicNumberChecker(pMagicNumbers: ByteArray, pOffset:Int) {

  private val magicNumbers:ByteArray
  private val byteOffset:Int

  init {
    if(pMagicNumbers.isEmpty()) throw IllegalArgumentException("The magic number must contain at least one byte")
    if(pOffset < 0) throw IllegalArgumentException("The offset cannot be negative")
    // Copied so later changes to the caller's array cannot alter what this checker matches.
    magicNumbers = pMagicNumbers.copyOf()
    byteOffset = pOffset
  }

  constructor(pMagicNumber: ByteArray):this(pMagicNumber, 0)

  @JvmOverloads
  constructor(pMagicNumber:String, pOffset:Int = 0):this(pMagicNumber.toByteArray(Charset.defaultCharset()), pOffset)

  /**
   * Tests whether the file holds the magic numbers at the offset.
   *
   * @param pFile  to be checked.
   * @return false if the file cannot be read or does not match.
   */
  fun accept(pFile: File?): Boolean {

    if (pFile == null || !pFile.isFile || !pFile.canRead()) return false

    try {

      RandomAccessFile(pFile, "r").use { vRandomAccessFile ->

        // Check we have enough bytes to read
        if (byteOffset > vRandomAccessFile.length()) return false

        vRandomAccessFile.seek(byteOffset.toLong())

        val vByteBuffer = ByteBuffer.allocate(magicNumbers.size)

        // read may return fewer bytes than asked, or -1 at end of file; the size check below
        // rejects both.
        val vRead = vRandomAccessFile.read(vByteBuffer.array())

        return when {

          // A short read means the file ends inside the magic number, so it cannot match.
          vRead != magicNumbers.size -> false
          else -> magicNumbers.contentEquals(vByteBuffer.array())
        }
      }

    } catch (e: IOException) {
    }

    return false

  }

  fun accept(pInputStream: InputStream?) : Boolean {

    if (pInputStream == null) return false

    val vRead = ByteArray(magicNumbers.size)

    try {

      // Rewinds to the stream's mark so each checker reads from the same point; streams without
      // mark support throw IOException here and yield false.
      pInputStream.reset()
      pInputStream.skip(byteOffset.toLong())
      // A stream that ends inside the magic number cannot match.
      val vCount = pInputStream.readNBytes(vRead, 0, magicNumbers.size)
      return vCount == magicNumbers.size && magicNumbers.contentEquals(vRead)
    } catch (e: IOException) {
    }

    return false

  }

  /**
   * Dispatches on the runtime type; any other type never matches.
   */
  fun <E> accept(pEntry: E) = when (pEntry) {

    is File ->accept(pEntry)
    is InputStream -> accept(pEntry)
    else -> false
  }


  companion object {

    var CHECKER_PNG:List<MagicNumberChecker>
    var CHECKER_JPG:List<MagicNumberChecker>
    var CHECKER_GIF:List<MagicNumberChecker>
    var CHECKER_DOC_XLS_PPT:List<MagicNumberChecker>
    var CHECKER_ZIP:List<MagicNumberChecker>
    var CHECKER_TXT_UTF8_BOM:List<MagicNumberChecker>
    var CHECKER_PDF:List<MagicNumberChecker>

    /**
     * Several checkers per format cover the variants it allows; a format matches if any checker in
     * its list accepts.
     */
    init{
      CHECKER_PNG = listOf(
        MagicNumberChecker(byteArrayOf(0x89.toByte(), 'P'.toByte(), 'N'.toByte(), 'G'.toByte(), '\r'.toByte(),'\n'.toByte(), 0x1A.toByte(), '\n'.toByte())))
      CHECKER_JPG = listOf(
        MagicNumberChecker(byteArrayOf(0xFF.toByte(),0xD8.toByte(), 0xFF.toByte())))
      CHECKER_GIF = listOf(
        MagicNumberChecker("GIF87a"),
        MagicNumberChecker("GIF89a"))
      CHECKER_DOC_XLS_PPT = listOf(
        MagicNumberChecker(byteArrayOf(0xD0.toByte() , 0xCF.toByte() , 0x11.toByte() , 0xE0.toByte() , 0xA1.toByte() , 0xB1.toByte() , 0x1A.toByte() , 0xE1.toByte() )))
      CHECKER_ZIP = listOf(
        MagicNumberChecker(byteArrayOf( 'P'.toByte() , 'K'.toByte() , 0x03.toByte(), 0x04.toByte() )),
        MagicNumberChecker(byteArrayOf( 'P'.toByte() , 'K'.toByte() , 0x05.toByte(), 0x06.toByte() )),
        MagicNumberChecker(byteArrayOf( 'P'.toByte() , 'K'.toByte() , 0x07.toByte(), 0x08.toByte() )))
      CHECKER_TXT_UTF8_BOM = listOf(
        MagicNumberChecker(byteArrayOf(0xEF.toByte() , 0xBB.toByte() , 0xBF.toByte() )))
      CHECKER_PDF = listOf(
        MagicNumberChecker("%PDF-"))
    }
  }
}
