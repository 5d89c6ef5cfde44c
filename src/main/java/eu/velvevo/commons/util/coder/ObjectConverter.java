/*
 * Converts loosely typed Object values into ints, longs, doubles, epoch-millisecond dates,
 * two-element bounds, regex patterns, string and int lists and enum constants. Each getter checks
 * for null first, then for values that already have the target type, and only then parses
 * toString(), so typed input passes through without any parsing. The date and bound-date getters
 * share the two per-thread GMT formatters. Except in the four-argument getEnum, malformed text
 * raises the parser's own exception; null, and empty text in the scalar and list getters, give
 * defaults instead.
 */
package eu.velvevo.commons.util.coder;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ObjectConverter {

  public static final String DATEFORMAT = "yyyy-MM-dd";
  public static final String DATETIMEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  public static int getInt(Object pObject) {
    return getInt(pObject, 0);
  }

  /**
   * Null and empty text give pDefault, but any other Number is narrowed by intValue(), so 3.9
   * becomes 3 and a long above the int range wraps. Text with blanks, such as " 5", is not empty
   * and makes parseInt throw NumberFormatException.
   */
  public static int getInt(Object pObject, int pDefault) {
    if (pObject == null) {
      return pDefault;
    }
    if (pObject instanceof Number) {
      return ((Number) pObject).intValue();
    }
    String vStr = pObject.toString();
    if (vStr.length() == 0) {
      return pDefault;
    }
    return Integer.parseInt(vStr);
  }

  public static long getLong(Object pObject) {
    return getLong(pObject, 0);
  }

  /**
   * Same rules as getInt, plus a Date is turned into its epoch milliseconds.
   */
  public static long getLong(Object pObject, long pDefault) {
    if (pObject == null) {
      return pDefault;
    }
    if (pObject instanceof Number) {
      return ((Number) pObject).longValue();
    }
    if (pObject instanceof Date) {
      return ((Date) pObject).getTime();
    }
    String vStr = pObject.toString();
    if (vStr.length() == 0) {
      return pDefault;
    }
    return Long.parseLong(vStr);
  }

  public static double getDouble(Object pObject) {
    return getDouble(pObject, 0);
  }

  /**
   * Same rules as getInt, with doubleValue() for numbers and parseDouble for text.
   */
  public static double getDouble(Object pObject, double pDefault) {
    if (pObject == null) {
      return pDefault;
    }
    if (pObject instanceof Number) {
      return ((Number) pObject).doubleValue();
    }
    String vStr = pObject.toString();
    if (vStr.length() == 0) {
      return pDefault;
    }
    return Double.parseDouble(vStr);
  }

  /**
   * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead of
   * sharing one. GMT is fixed so that a date-only string maps to midnight GMT whatever the JVM's
   * default zone is.
   */
  public static ThreadLocal<SimpleDateFormat> sDateFormat = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
      SimpleDateFormat vDf = new SimpleDateFormat(DATEFORMAT);
      vDf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return vDf;
    }
  };

  /**
   * Per-thread GMT formatter for date-and-time text with a literal T between the date and the
   * time.
   */
  public static ThreadLocal<SimpleDateFormat> sDateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
      SimpleDateFormat vDf = new SimpleDateFormat(DATETIMEFORMAT);
      vDf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return vDf;
    }
  };

  /**
   * Numbers are taken as epoch milliseconds already, so they pass through unchanged. Null and
   * empty text give 0, with no caller default. Unparseable text throws ParseException;
   * SimpleDateFormat.parse(String) may stop before the end of the text, so trailing characters
   * after a valid date are not rejected.
   */
  public static long getDate(Object pObject) throws Exception {
    if (pObject == null) {
      return 0;
    }
    if (pObject instanceof Number) {
      return ((Number) pObject).longValue();
    }
    if (pObject instanceof Date) {
      return ((Date) pObject).getTime();
    }
    String vStr = pObject.toString();
    if (vStr.length() == 0) {
      return 0;
    }
    return sDateFormat.get().parse(vStr).getTime();
  }

  /**
   * Same rules as getDate, using the date-time formatter.
   */
  public static long getDateTime(Object pObject) throws Exception {
    if (pObject == null) {
      return 0;
    }
    if (pObject instanceof Number) {
      return ((Number) pObject).longValue();
    }
    if (pObject instanceof Date) {
      return ((Date) pObject).getTime();
    }
    String vStr = pObject.toString();
    if (vStr.length() == 0) {
      return 0;
    }
    return sDateTimeFormat.get().parse(vStr).getTime();
  }

  /**
   * Returns a {low, high} pair. An int[] is returned as the same instance, and its length is not
   * checked. Number[] must be tested before Object[], because a Number[] is also an Object[]. For
   * those array types, elements beyond index 1 are ignored, and fewer than two elements throw.
   * Text is split at its first comma, so "3,7" gives {3, 7}. Text without a comma makes
   * substring(0, -1) throw, and "3, 7" fails on the blank before 7.
   */
  public static int[] getBoundInt(Object pObject) {
    if (pObject == null) {
      return new int[] { 0, 0 };
    }
    if (pObject instanceof int[]) {
      return (int[]) pObject;
    }
    if (pObject instanceof Number[]) {
      return new int[] { ((Number[]) pObject)[0].intValue(), ((Number[]) pObject)[1].intValue() };
    }
    if (pObject instanceof Object[]) {
      return new int[] { Integer.parseInt(((Object[]) pObject)[0].toString()), Integer.parseInt(((Object[]) pObject)[1].toString()) };
    }
    String vValue = pObject.toString();
    int vSep = vValue.indexOf(',');
    return new int[] { Integer.parseInt(vValue.substring(0, vSep)), Integer.parseInt(vValue.substring(vSep + 1)) };
  }

  /**
   * Same shape and rules as getBoundInt, with longs.
   */
  public static long[] getBoundLong(Object pObject) {
    if (pObject == null) {
      return new long[] { 0, 0 };
    }
    if (pObject instanceof long[]) {
      return (long[]) pObject;
    }
    if (pObject instanceof Number[]) {
      return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
    }
    if (pObject instanceof Object[]) {
      return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
    }
    String vValue = pObject.toString();
    int vSep = vValue.indexOf(',');
    return new long[] { Long.parseLong(vValue.substring(0, vSep)), Long.parseLong(vValue.substring(vSep + 1)) };
  }

  /**
   * Same shape and rules as getBoundInt, with doubles.
   */
  public static double[] getBoundDouble(Object pObject) {
    if (pObject == null) {
      return new double[] { 0, 0 };
    }
    if (pObject instanceof double[]) {
      return (double[]) pObject;
    }
    if (pObject instanceof Number[]) {
      return new double[] { ((Number[]) pObject)[0].doubleValue(), ((Number[]) pObject)[1].doubleValue() };
    }
    if (pObject instanceof Object[]) {
      return new double[] { Double.parseDouble(((Object[]) pObject)[0].toString()), Double.parseDouble(((Object[]) pObject)[1].toString()) };
    }
    String vValue = pObject.toString();
    int vSep = vValue.indexOf(',');
    return new double[] { Double.parseDouble(vValue.substring(0, vSep)), Double.parseDouble(vValue.substring(vSep + 1)) };
  }

  /**
   * Arrays are handled as in getBoundLong, with Object[] elements parsed as plain long
   * milliseconds, not as dates. Only comma-separated text goes through the date formatter, once
   * for each side of the first comma.
   */
  public static long[] getBoundDate(Object pObject) throws Exception {
    if (pObject == null) {
      return new long[] { 0, 0 };
    }
    if (pObject instanceof long[]) {
      return (long[]) pObject;
    }
    if (pObject instanceof Number[]) {
      return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
    }
    if (pObject instanceof Object[]) {
      return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
    }
    String vValue = pObject.toString();
    int vSep = vValue.indexOf(',');
    return new long[] { sDateFormat.get().parse(vValue.substring(0, vSep)).getTime(),
        sDateFormat.get().parse(vValue.substring(vSep + 1)).getTime() };
  }

  /**
   * Same as getBoundDate, but text sides are parsed with the date-time formatter.
   */
  public static long[] getBoundDateTime(Object pObject) throws Exception {
    if (pObject == null) {
      return new long[] { 0, 0 };
    }
    if (pObject instanceof long[]) {
      return (long[]) pObject;
    }
    if (pObject instanceof Number[]) {
      return new long[] { ((Number[]) pObject)[0].longValue(), ((Number[]) pObject)[1].longValue() };
    }
    if (pObject instanceof Object[]) {
      return new long[] { Long.parseLong(((Object[]) pObject)[0].toString()), Long.parseLong(((Object[]) pObject)[1].toString()) };
    }
    String vValue = pObject.toString();
    int vSep = vValue.indexOf(',');
    return new long[] { sDateTimeFormat.get().parse(vValue.substring(0, vSep)).getTime(),
        sDateTimeFormat.get().parse(vValue.substring(vSep + 1)).getTime() };
  }

  public static Pattern getPattern(Object pObject) {
    if (pObject == null) {
      return null;
    }
    if (pObject instanceof Pattern) {
      return (Pattern) pObject;
    }
    // Invalid regex text throws PatternSyntaxException.
    return Pattern.compile(pObject.toString());
  }

  public static Pattern getPattern(Object pObject, int pFlags) {
    if (pObject == null) {
      return null;
    }
    // Unlike the one-argument form, this overload always compiles from toString(), so a Pattern
    // given here is compiled again from its source with the new flags.
    return Pattern.compile(pObject.toString(), pFlags);
  }

  protected static final String[] EMPTY_LIST = new String[0];

  public static String[] getStringList(Object pObject) {
    return getStringList(pObject, " ");
  }

  /**
   * A String[] is returned as the same instance. A Collection is copied in iteration order,
   * keeping null entries as null. Any other value is tokenized on its text.
   */
  public static String[] getStringList(Object pObject, String pSeparators) {
    if (pObject == null) {
      return EMPTY_LIST;
    }
    if (pObject instanceof String[]) {
      return (String[]) pObject;
    }
    if (pObject instanceof Collection) {
      Collection<?> vColl = (Collection<?>) pObject;
      String[] vRes = new String[vColl.size()];
      int i = 0;
      for (Object vEntry : vColl) {
        vRes[i++] = vEntry != null ? vEntry.toString() : null;
      }
      return vRes;
    }
    String vList = pObject.toString();
    if (vList.length() == 0) {
      return EMPTY_LIST;
    }
    // Each character of pSeparators is its own delimiter, and runs of delimiters collapse, so no
    // empty tokens appear: "a  b" gives {"a", "b"}, and text made only of separators gives a
    // zero-length array. countTokens() sizes the array exactly before the tokens are read.
    StringTokenizer vStk = new StringTokenizer(vList, pSeparators);
    String[] vResult = new String[vStk.countTokens()];
    for (int i = 0; i < vResult.length; i++) {
      vResult[i] = vStk.nextToken();
    }
    return vResult;
  }

  protected static final int[] INT_EMPTY_LIST = new int[0];

  public static int[] getIntList(Object pObject) {
    return getIntList(pObject, " ");
  }

  /**
   * Only int[] passes through; everything else is tokenized like getStringList, so "1,2;3" with
   * separators ",;" gives {1, 2, 3}. Any token that is not an int throws NumberFormatException.
   */
  public static int[] getIntList(Object pObject, String pSeparators) {
    if (pObject == null) {
      return INT_EMPTY_LIST;
    }
    if (pObject instanceof int[]) {
      return (int[]) pObject;
    }
    String vList = pObject.toString();
    if (vList.length() == 0) {
      return INT_EMPTY_LIST;
    }
    StringTokenizer vStk = new StringTokenizer(vList, pSeparators);
    int[] vResult = new int[vStk.countTokens()];
    for (int i = 0; i < vResult.length; i++) {
      vResult[i] = Integer.parseInt(vStk.nextToken());
    }
    return vResult;
  }

  public static boolean stringListContain(String[] pList, String pValue) {
    if (pList == null || pValue == null) {
      return false;
    }
    for (String vString : pList) {
      // Calling equals on pValue means null entries in the list never match and never throw.
      if (pValue.equals(vString)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes the value through only when its runtime class is exactly pEnum. Otherwise it looks up
   * the constant by toString(), case-sensitively, so an unknown or empty name throws
   * IllegalArgumentException.
   */
  public static <E extends Enum<E>> E getEnum(Object pVal, Class<E> pEnum, E pDefault) throws IllegalArgumentException {
    if (pVal == null) {
      return pDefault;
    }
    if (pVal.getClass() == pEnum) {
      return (E) pVal;
    }
    return Enum.valueOf(pEnum, pVal.toString());
  }

  /**
   * Separates a missing value (null gives pDefault) from an invalid one (empty or unknown names
   * give pIfDoNotExist), so this overload never throws for a bad name.
   */
  public static <E extends Enum<E>> E getEnum(Object pVal, Class<E> pEnum, E pDefault, E pIfDoNotExist) {
    if (pVal == null) {
      return pDefault;
    }
    if (pVal.getClass() == pEnum) {
      return (E) pVal;
    }
    try {
      String vVal = pVal.toString();
      if (vVal.isEmpty()) {
        return pIfDoNotExist;
      }
      return Enum.valueOf(pEnum, vVal);
    } catch (IllegalArgumentException e) {
      return pIfDoNotExist;
    }
  }

}
