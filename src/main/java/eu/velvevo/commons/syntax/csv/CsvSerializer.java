/*
 * Writes CSV rows to an Appendable one value at a time, with the caller ending each row through
 * newLine. Each value method first calls writeFieldSeparator, which uses fIsStartingNewLine to
 * skip the separator before the first field of a row. The value is then formatted with the lazily
 * created number or date format and quoted when the escaping rules require it. Settings are
 * changed through chainable setters and only affect values written afterwards.
 */
package eu.velvevo.commons.syntax.csv;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Date;

public class CsvSerializer {

  /**
   * Doubles every escaper without adding the enclosing ones, so with '"' the text he"y becomes
   * he""y.
   */
  public static void writeEscapedCsvChars(CharSequence pChars, Appendable pAppendable, char pFieldEscaper) throws IOException {
    for (int i = 0; i < pChars.length(); i++) {
      char vChar = pChars.charAt(i);
      if (vChar == pFieldEscaper)
        pAppendable.append(pFieldEscaper);
      pAppendable.append(vChar);
    }
  }

  protected static FieldPosition sUnusedFieldPosition = new FieldPosition(0);

  protected Appendable           fAppendable;
  protected char                 fFieldEscaper       = '"';
  /**
   * A comma, unless the default locale uses a comma as its decimal or grouping separator, in which
   * case a semicolon is used so that numbers such as 1,5 are not split into two fields.
   */
  protected char                 fFieldSeparator     = DecimalFormatSymbols.getInstance().getDecimalSeparator() != ','
                                                         && DecimalFormatSymbols.getInstance().getGroupingSeparator() != ',' ? ',' : ';';
  protected String               fLineSeparator      = "\r\n";
  /**
   * When false, every string field is quoted; when true, only strings containing the escaper, the
   * separator or any single character of the line separator are quoted.
   */
  protected boolean              fEscapeOnlyIfNeeded = false;

  protected NumberFormat         fNumberFormat;
  protected DateFormat           fDateFormat;

  /**
   * True until the first value of a row is written; newLine, reset and setAppendable set it back.
   */
  protected boolean              fIsStartingNewLine  = true;

  public CsvSerializer() {
    fAppendable = new StringBuilder();
  }

  public CsvSerializer(Appendable pAppendable) {
    fAppendable = pAppendable;
  }

  public char getFieldSeparator() {
    return fFieldSeparator;
  }

  public CsvSerializer setFieldSeparator(char pFieldSeparator) {
    fFieldSeparator = pFieldSeparator;
    return this;
  }

  public String getLineSeparator() {
    return fLineSeparator;
  }

  public CsvSerializer setLineSeparator(String pLineSeparator) {
    fLineSeparator = pLineSeparator;
    return this;
  }

  public char getFieldEscaper() {
    return fFieldEscaper;
  }

  public CsvSerializer setFieldEscaper(char pFieldEscaper) {
    fFieldEscaper = pFieldEscaper;
    return this;
  }

  public boolean isEscapeOnlyIfNeeded() {
    return fEscapeOnlyIfNeeded;
  }

  public CsvSerializer setEscapeOnlyIfNeeded(boolean pEscapeOnlyIfNeeded) {
    fEscapeOnlyIfNeeded = pEscapeOnlyIfNeeded;
    return this;
  }

  public NumberFormat getNumberFormat() {
    if (fNumberFormat == null) {
      fNumberFormat = NumberFormat.getNumberInstance();
      // With grouping off, 1234567 is written as 1234567, with no thousands separators.
      fNumberFormat.setGroupingUsed(false);
    }
    return fNumberFormat;
  }

  public CsvSerializer setNumberFormat(NumberFormat pNumberFormat) {
    fNumberFormat = pNumberFormat;
    return this;
  }

  public DateFormat getDateFormat() {
    if (fDateFormat == null)
      fDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    return fDateFormat;
  }

  public CsvSerializer setDateFormat(DateFormat pDateFormat) {
    fDateFormat = pDateFormat;
    return this;
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  public CsvSerializer setAppendable(Appendable pAppendable) {
    // Through reset, the new target starts a fresh row with no leading separator.
    reset();
    fAppendable = pAppendable;
    return this;
  }

  public CsvSerializer writeUtf8Bom() throws IOException {
    // Appends U+FEFF as a character, which becomes the UTF-8 BOM bytes only if the target encodes
    // as UTF-8. It does not touch the row state, so it belongs before the first value.
    fAppendable.append("\uFEFF");
    return this;
  }

  public CsvSerializer val(Object pValue) throws Exception {
    // Dispatches on the runtime type; other objects are written through toString, and null gives
    // an empty field.
    if (pValue == null)
      this.valNull();
    else if (pValue instanceof Number)
      this.valNum((Number) pValue);
    else if (pValue instanceof Date)
      this.valDate((Date) pValue);
    else if (pValue instanceof CharSequence)
      this.valString((CharSequence) pValue);
    else
      this.valString(pValue.toString());
    return this;
  }

  public CsvSerializer valString(CharSequence pValue) throws Exception {
    writeFieldSeparator();
    // A null string still adds an empty field. In a locale using '.' for decimals and with default
    // settings, val("a"), val(null), val(1), newLine() writes "a",,1 followed by CRLF.
    if (pValue != null)
      if (isEscapeStringNeeded(pValue))
        writeCsvField(pValue);
      else
        fAppendable.append(pValue);
    return this;
  }

  public CsvSerializer valNum(Number pValue) throws Exception {
    writeFieldSeparator();
    // A number is quoted only when the format's decimal separator equals the field separator. For
    // example, with ',' as both, 1.5 becomes "1,5".
    if (isEscapeNumberNeeded())
      writeCsvField(getNumberFormat().format(pValue));
    else
      fAppendable.append(getNumberFormat().format(pValue));
    return this;
  }

  public CsvSerializer valDate(Date pValue) throws Exception {
    return valString(getDateFormat().format(pValue));
  }

  public CsvSerializer valDate(Long pValue) throws Exception {
    return valString(getDateFormat().format(new Date(pValue.longValue())));
  }

  public CsvSerializer valDate(long pValue) throws Exception {
    return valString(getDateFormat().format(new Date(pValue)));
  }

  public CsvSerializer valNull() throws Exception {
    writeFieldSeparator();
    return this;
  }

  public CsvSerializer newLine() throws Exception {
    fAppendable.append(fLineSeparator);
    fIsStartingNewLine = true;
    return this;
  }

  public void reset() {
    fIsStartingNewLine = true;
    // Leaves no target, so setAppendable must be called before writing again.
    fAppendable = null;
  }

  public CsvSerializer cloneSerializer() {
    // The copy writes to its own new StringBuilder and gets clones of the number and date formats,
    // so the two serializers never share a mutable format instance.
    CsvSerializer vResult = new CsvSerializer()//
        .setDateFormat(fDateFormat) //
        .setEscapeOnlyIfNeeded(fEscapeOnlyIfNeeded)//
        .setFieldEscaper(fFieldEscaper)//
        .setFieldSeparator(fFieldSeparator)//
        .setLineSeparator(fLineSeparator);
    if (fNumberFormat != null)
      vResult.setNumberFormat((NumberFormat) fNumberFormat.clone());
    if (fDateFormat != null)
      vResult.setDateFormat((DateFormat) fDateFormat.clone());
    return vResult;
  }

  protected void writeFieldSeparator() throws IOException {
    if (fIsStartingNewLine)
      fIsStartingNewLine = false;
    else
      fAppendable.append(fFieldSeparator);
  }

  protected void writeCsvField(CharSequence pChars) throws IOException {
    fAppendable.append(fFieldEscaper);
    writeEscapedCsvChars(pChars, fAppendable, fFieldEscaper);
    fAppendable.append(fFieldEscaper);
  }

  protected boolean isEscapeStringNeeded(CharSequence pChars) {
    if (!fEscapeOnlyIfNeeded)
      return true;
    for (int i = 0; i < pChars.length(); i++) {
      char vChar = pChars.charAt(i);
      if (vChar == fFieldEscaper)
        return true;
      if (vChar == fFieldSeparator)
        return true;
      for (int j = 0; j < fLineSeparator.length(); j++)
        if (vChar == fLineSeparator.charAt(j))
          return true;
    }
    return false;
  }

  protected boolean isEscapeNumberNeeded() {
    NumberFormat vNumberFormat = getNumberFormat();
    // Formats set to parse integers only are written unquoted; any other format is cast to
    // DecimalFormat to read its decimal separator.
    if (vNumberFormat.isParseIntegerOnly())
      return false;
    return ((DecimalFormat) vNumberFormat).getDecimalFormatSymbols().getDecimalSeparator() == fFieldSeparator;
  }

}
