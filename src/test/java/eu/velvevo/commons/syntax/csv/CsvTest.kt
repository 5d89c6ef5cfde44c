/*
 * Checks the CSV serializer's chained setters, its cloning, and a bridge that turns JsonSerial
 * calls into CSV cells. Each test builds the output in a StringBuilder and compares the full text.
 */
package eu.velvevo.commons.syntax.csv

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CsvTest {

  @Test
  fun serializerWritesCellsAndLines() {
    val sb = StringBuilder()
    // UTC makes Date(0) format as 1970-01-01 whatever the host zone.
    val dates = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val csv = CsvSerializer(sb).setFieldSeparator(';').setLineSeparator("\n").setEscapeOnlyIfNeeded(true).setDateFormat(dates)
      .setNumberFormat(NumberFormat.getNumberInstance(Locale.ROOT))
    csv.valString("a;b").valString("plain").valNum(2).valNull().newLine().valDate(Date(0)).valString("say \"hi\"")
    // Only cells with the separator or a quote are quoted, with inner quotes doubled; the null
    // cell is empty, and newLine writes the line separator with no trailing field separator.
    assertEquals("\"a;b\";plain;2;\n1970-01-01;\"say \"\"hi\"\"\"", sb.toString())
  }

  @Test
  fun cloneKeepsSettings() {
    val clone = CsvSerializer().setFieldEscaper('\'').setFieldSeparator('|').cloneSerializer()
    val sb = StringBuilder()
    clone.setAppendable(sb).valString("it's").valString("b")
    // The clone keeps the quote and separator; without escape-only-if-needed, even the plain b is
    // quoted.
    assertEquals("'it''s'|'b'", sb.toString())
  }

  @Test
  fun jsonSerialWritesOneCellPerTopValue() {
    val sb = StringBuilder()
    val bridge = JsonSerialToCsv(CsvSerializer(sb).setFieldSeparator(',').setNumberFormat(NumberFormat.getNumberInstance(Locale.ROOT)))
    bridge.str("s"); bridge.bool(true); bridge.num(3)
    bridge.startObj(); bridge.k("a"); bridge.num(1); bridge.k("b"); bridge.arr { str("x") }; bridge.endObj()
    bridge.arr(listOf(1, 2))
    bridge.startObj(); bridge.k("a"); bridge.startArr(); bridge.num(1); bridge.endArr(); bridge.k("z"); bridge.bool(true); bridge.endObj()
    // Each top-level value is one cell: the string is quoted, true is written as 1, and every
    // object or array becomes its JSON text in one quoted cell with its quotes doubled.
    assertEquals("\"s\",1,3,\"{\"\"a\"\":1,\"\"b\"\":[\"\"x\"\"]}\",\"[1,2]\",\"{\"\"a\"\":[1],\"\"z\"\":true}\"", sb.toString())
  }
}
