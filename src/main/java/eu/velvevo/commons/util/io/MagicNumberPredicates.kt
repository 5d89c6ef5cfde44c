package eu.velvevo.commons.util.io

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.IPredicateFactory
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.ScException
import java.io.File
import java.io.InputStream

/**
 * A Predicates which use the MagicNumberChecker utility to check file types on specific conditions.
 *
 * How to use:
 *  <expression>::=
 *   <bytes_check>|<string_check>
 *
 *   <bytes_check>::=
 *    isBytesCheck(<int_offset>,<byte> *) //variable number of params, numbers can be hexadecimal with prefix 0x
 *
 *   <string_check>::=
 *    isStringCheck(<int_offset>,<string>)
 *
 *    <int_offset>::=any positive integer
 *
 * Variable access:
 *  A specific types variables are declared here:
 *  * isEmpty: the file is existing and empty, the stream is currently empty
 *  * isPdf : pdf file variable
 *  * isDocXlsPpt : microsoft office document variable
 *  * isZip : zip file variable
 *  * isTxtUtf8Bom : text file format utf-8 with bom
 *  * isGif : gif image format
 *  * isJpg : image format
 *  * isPng : image format
 *
 * Quick Usage example:
 * 1/ Expression to match jar or zip file : isZip
 * 2/ Expression to check magic number : isBytesCheck(0, 0x00 , 0x00)
 *
 */
abstract class MagicNumberPredicates<E> {

  /**
   * Skips spaces and reads one word, leaving pOffset just after it, so a function factory goes on
   * to read its parameters from there. A variable reads nothing more.
   */
  var FACTORY: IPredicateFactory<E> = IPredicateFactory { pExp, pOffset, pEnd ->
    PredicateUtils.eatWhiteSpace(pExp, pOffset, pEnd)
    val vWord = PredicateUtils.getWord(pExp, pOffset, pEnd).toString()
    if (vWord.isEmpty()) {
      // An empty expression matches everything.
      IPredicate.PREDICATE_TRUE as IPredicate<E>
    } else {
      // Variables are looked up before functions, so a variable hides a function of the same name;
      // an unknown word throws ScException.
      sVars[vWord] ?: (sFunctions[vWord] ?: throw ScException("Unknown expression : $vWord in $pExp")).compilePredicate(pExp, pOffset, pEnd)
    }
  }

  /**
   * These maps are filled in init for each instance. FACTORY reads them only when an expression is
   * compiled, so entries added later are found too.
   */
  internal var sVars: MutableMap<String, IPredicate<E>> = HashMap()
  internal var sFunctions: MutableMap<String, IPredicateFactory<E>> = HashMap()


  init {
    // A File must be readable and hold zero bytes; for a stream only bytes available without
    // blocking are counted, so a stream that is not yet filled also counts as empty.
    sVars["isEmpty"] = IPredicate {
      when (it) {
        is File -> it.canRead() && it.length() == 0L
        is InputStream -> it.available() == 0
        else -> false
      }
    }

    sFunctions["isBytesCheck"] = IPredicateFactory { pExp, pOffset, pEnd ->
      PredicateUtils.eatWhiteSpace(pExp, pOffset, pEnd)
      object : IPredicate<E> {

        // The parameters are read while the expression is compiled, so pOffset moves past them at
        // that point. Only their conversion waits for the first match.
        var fParams = PredicateUtils.getParams(pExp, pOffset, pEnd)

        var fMagicNumberChecker: MagicNumberChecker? = null

        override fun match(pEntry: E): Boolean {

          // The checker is built on the first match, so a bad offset or byte parameter only throws
          // when the predicate is first used.
          if (fMagicNumberChecker == null) {
            // Parameter 0 is the offset, the rest are bytes; isBytesCheck(2, 0x50, 0x4B) checks
            // two bytes at offset 2.
            val vOffset = fParams[0].toString().toInt()
            // One byte for each parameter after the offset. toByte keeps the low 8 bits, so 0xFF
            // becomes -1 and 256 becomes 0.
            val vBytes = ByteArray(fParams.size - 1)
            // decoded as int so that unsigned hexadecimal values such as 0xFF are accepted
            for (i in 1 until fParams.size) vBytes[i - 1] = Integer.decode(fParams[i].toString()).toByte()
            fMagicNumberChecker = MagicNumberChecker(vBytes, vOffset)
          }

          return fMagicNumberChecker!!.accept(pEntry)

        }
      }
    }

    sFunctions["isStringCheck"] = IPredicateFactory { pExp, pOffset, pEnd ->
      PredicateUtils.eatWhiteSpace(pExp, pOffset, pEnd)
      object : IPredicate<E> {

        // As in isBytesCheck, the parameters are read at compile time and converted on the first
        // match. With fewer than two parameters, that first match throws.
        var fParams = PredicateUtils.getParams(pExp, pOffset, pEnd)

        var fMagicNumberChecker: MagicNumberChecker? = null

        override fun match(pEntry: E): Boolean {

          if (fMagicNumberChecker == null) {
            // Parameter 0 is the offset and parameter 1 the string; extra parameters are ignored.
            fMagicNumberChecker = MagicNumberChecker(fParams[1].toString(), fParams[0].toString().toInt())
          }

          return fMagicNumberChecker!!.accept(pEntry)

        }
      }
    }

    // True when any of the PDF checkers accepts the entry; the other format variables below work
    // the same way.
    sVars["isPdf"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_PDF.any { it.accept(pEntry) }
    }

    sVars["isDocXlsPpt"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_DOC_XLS_PPT.any { it.accept(pEntry) }
    }

    sVars["isZip"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_ZIP.any { it.accept(pEntry) }
    }

    sVars["isTxtUtf8Bom"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_TXT_UTF8_BOM.any { it.accept(pEntry) }
    }

    sVars["isGif"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_GIF.any { it.accept(pEntry) }
    }

    sVars["isJpg"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_JPG.any { it.accept(pEntry) }
    }

    sVars["isPng"] = IPredicate { pEntry ->
      MagicNumberChecker.CHECKER_PNG.any { it.accept(pEntry) }
    }
  }
}
