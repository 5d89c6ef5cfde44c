package com.velvevo.xsldom.xalan.lib;

import org.apache.xpath.objects.XObject;

import java.text.ParseException;

/**
 * This class contains EXSLT date/time extensions exposed to the XSLT transform.
 */
@Deprecated
public class ExsltDatetime
{
  /**
   * Return the current date/time
   *
   * @return The current date/time as an ISO 8601 format string CCYY-MM-DDThh:mm:ss+hh:mm
   */
  public static String dateTime()
  {
      // Every method in this class forwards to the same-named static method in
      // org.apache.xalan.lib.ExsltDatetime with identical arguments, so output format and time
      // zone handling are decided there.
      return org.apache.xalan.lib.ExsltDatetime.dateTime();
  }

  /**
   * Return a date (in the server's timezone) formatted according to the 
   * ISO 8601 data format.
   *
   * @param datetimeIn   Date and time in ISO 8601 format
   * @return             A date CCYY-MM-DD + timezone (+|-)hh:mm (or Z, the 
   *                     timezone for UTC)  
   * @throws ParseException
   */
  public static String date(String datetimeIn) throws ParseException
  {
      // A malformed input surfaces as the ParseException thrown by the delegate; nothing here
      // catches or converts it.
      return org.apache.xalan.lib.ExsltDatetime.date(datetimeIn);
  } 

  /**
   * Return the current date.
   * 
   * @return The current date as an ISO 8601 format string CCYY-MM-DD+hh:mm
   */
  public static String date()
  {
      // The no-argument forms read the current clock in the delegate, so two calls in one
      // transform can straddle a date boundary.
      return org.apache.xalan.lib.ExsltDatetime.date();
  }

  /**
   * Return time, ignoring relative local differences, formatted according to 
   * the ISO 8601 data format.
   *
   * @param timeIn       Date and time in ISO 8601 format
   * @return             Time in format (+|-)hh:mm
   * @throws ParseException
   */
  public static String time(String timeIn) throws ParseException
  {
    // The parameter name differs from the other parsers, but it is passed on the same way as
    // datetimeIn.
    return org.apache.xalan.lib.ExsltDatetime.time(timeIn);
  } 
    
  /**
   * Returns the current time as an ISO 8601 string, in the local server time.
   * @return the current time as an ISO 8601 string, in the local server time.
   */
  public static String time()
  {
      return org.apache.xalan.lib.ExsltDatetime.time();
  }
  
  /**
   * Return the year as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             A year as an integer
   * @throws ParseException
   */
  public static double year(String datetimeIn) throws ParseException
  {
      // Returns double rather than int because XPath numbers are doubles, which lets the value
      // reach the stylesheet without conversion.
      return org.apache.xalan.lib.ExsltDatetime.year(datetimeIn);
  }
  
  /**
   * Return the year of the current date as a number.
   * @return the year of the current date as a number.
   */
  public static double year()
  {
      // Overloads without arguments must keep their exact signatures, since stylesheets bind to
      // extension functions by name and argument count.
      return org.apache.xalan.lib.ExsltDatetime.year();
  }
  
  /**
   * Return the month in the year as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The month in the year as an integer
   * @throws ParseException
   */
  public static double monthInYear(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.monthInYear(datetimeIn);
  }
  
  /**
   * Return month of the year for the current date as a number.
   * @return the month of the year for the current date as a number.
   */
  public static double monthInYear()
  {
      return org.apache.xalan.lib.ExsltDatetime.monthInYear();
  }

  /**
   * Return the week in the year as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The week in the year as an integer
   * @throws ParseException
   */
  public static double weekInYear(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.weekInYear(datetimeIn);
  }

  /**
   * Return week of the year for the current date as a number.
   * @return the week of the year for the current date as a number.
   */
  public static double weekInYear()
  {
      return org.apache.xalan.lib.ExsltDatetime.weekInYear();
  }

  /**
   * Return day in the year as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The day in the year as an integer
   * @throws ParseException
   */
  public static double dayInYear(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInYear(datetimeIn);
  }

  /**
   * Return day of the year for the current date as a number.
   * @return             The day of the year as an integer
   */
  public static double dayInYear()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInYear();
  }

  /**
   * Return day in the month as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The day in the month as an integer
   * @throws ParseException
   */
  public static double dayInMonth(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInMonth(datetimeIn);
  }

  /**
   * Return day of the month for the current date as a number.
   * @return             The day of the month as an integer
   */
  public static double dayInMonth()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInMonth();
  }

  /**
   * Return day of week in month as a number (e.g. 3 for the 1993-07-15 since 
   * the 15th of July 1993 was the 3rd Thursday of the month). Formats supported 
   * are CCYY-MM-DDThh:mm:ss+hh:mm, CCYY-MM-DDThh:mm:ss
   * CCYY-MM-DD (dashes are optional).
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The day of week in month as an integer
   * @throws ParseException
   */
  public static double dayOfWeekInMonth(String datetimeIn) throws ParseException
  {
      // The example in the doc comment, 1993-07-15 giving 3, counts which Thursday of July that
      // date is, not the weekday number; the no-argument overload below describes the same count
      // for today.
      return org.apache.xalan.lib.ExsltDatetime.dayOfWeekInMonth(datetimeIn);
  }

  /**
   * Return the day of the week of the current date as a number (e.g. 3 for the 
   * 1993-07-15 since the 15th of July 1993 was the 3rd Thursday of the month). 
   * 
   * @return             The day of week of the current date as an integer
   */
  public static double dayOfWeekInMonth()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayOfWeekInMonth();
  }

  /**
   * Return day in the week as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The day in the week as an integer
   * @throws ParseException
   */
  public static double dayInWeek(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInWeek(datetimeIn);
  }

  /**
   * Return day of the week for the current date as a number.
   * @return             The day of the week as an integer
   */
  public static double dayInWeek()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayInWeek();
  }

  /**
   * Return hour in the day as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The hour in the day as an integer
   * @throws ParseException
   */
  public static double hourInDay(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.hourInDay(datetimeIn);
  }

  /**
   * Return hour of the day for the current date as a number.
   * @return             The hour of the day as an integer
   */
  public static double hourInDay()
  {
      return org.apache.xalan.lib.ExsltDatetime.hourInDay();
  }

  /**
   * Return minute in the hour as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The minute in the hour as an integer
   * @throws ParseException
   */
  public static double minuteInHour(String datetimeIn)throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.minuteInHour(datetimeIn);
  }

  /**
   * Return the minute of the hour for the current date as a number.
   * @return             The minute of the hour as an integer
   */
  public static double minuteInHour()
  {
      return org.apache.xalan.lib.ExsltDatetime.minuteInHour();
  }

  /**
   * Return second in the minute as a number.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The second in the minute as an integer
   * @throws ParseException
   */
  public static double secondInMinute(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.secondInMinute(datetimeIn);
  }

  /**
   * Return the second of the minute for the current date as a number.
   * @return             The second of the minute as an integer
   */
  public static double secondInMinute()
  {
      return org.apache.xalan.lib.ExsltDatetime.secondInMinute();
  }

  /**
   * Returns true if the year is a leap year and false otherwise
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             An XObject with a boolean value indicating if the year
   *                     is a leap year.
   * @throws ParseException
   */
  public static XObject leapYear(String datetimeIn) throws ParseException
  {
      // This overload returns an XObject while the no-argument one returns a plain boolean; both
      // reach the stylesheet as a boolean, but a caller in Java sees different types.
      return org.apache.xalan.lib.ExsltDatetime.leapYear(datetimeIn);
  }

  /**
   * Returns true if the current date is in a leap year and false otherwise
   * @return             A boolean value indicating if the year
   *                     of the current date is a leap year.
   */
  public static boolean leapYear()
  {
      // Returns a primitive boolean, unlike the parsing overload above.
      return org.apache.xalan.lib.ExsltDatetime.leapYear();
  }

  /**
   * Return the month name.
   * 
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The full name of the month for the specified date
   * @throws ParseException
   */
  public static String monthName(String datetimeIn) throws ParseException
  {
      // Names and abbreviations come from the delegate, which decides the language used.
      return org.apache.xalan.lib.ExsltDatetime.monthName(datetimeIn);
  }

  /**
   * Return the month name for the current date.
   * @return             The full name of the current month.
   */
  public static String monthName()
  {
      return org.apache.xalan.lib.ExsltDatetime.monthName();
  }

  /**
   * Return the month abbreviation.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The abbreviated name of the month for the specified date
   * @throws ParseException
   */
  public static String monthAbbreviation(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.monthAbbreviation(datetimeIn);
  }

  /**
   * Return the month abbreviation for the current date.
   * @return             The abbreviated name of the current month.
   */
  public static String monthAbbreviation()
  {
      return org.apache.xalan.lib.ExsltDatetime.monthAbbreviation();
  }

  /**
   * Return the weekday name.
   * 
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The full name of the day of the week for the specified 
   *                     date
   * @throws ParseException
   */
  public static String dayName(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.dayName(datetimeIn);
  }

  /**
   * Return the weekday name for the current date.
   * @return             The full name of the day of the week for the 
   *                     current date.
   */
  public static String dayName()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayName();
  }

  /**
   * Return the week day abbreviation.
   * 
   * @param  datetimeIn  An ISO 8601 formatted date-time
   * @return             The abbreviated name of the day of the week for the 
   *                     specified date
   * @throws ParseException
   */
  public static String dayAbbreviation(String datetimeIn) throws ParseException
  {
      return org.apache.xalan.lib.ExsltDatetime.dayAbbreviation(datetimeIn);
  }

  /**
   * Return the weekday abbreviation for the current date.
   * @return             The abbreviated name of the day of the week for the 
   *                     current date.
   */
  public static String dayAbbreviation()
  {
      return org.apache.xalan.lib.ExsltDatetime.dayAbbreviation();
  }
  
  /**
   * The format-date function will return a string that represents the date and 
   * time converted into a given format.
   * 
   * @param dayAbbreviation The XML Schema form of the date and time
   * @param pattern The pattern that governs the format
   * @return The formatted date and time
   */
  public static String formatDate(String dayAbbreviation, String pattern)
  {
      // Despite its name, the first parameter holds the XML Schema date and time to format, not a
      // day abbreviation; it is forwarded as the first argument.
      return org.apache.xalan.lib.ExsltDatetime.formatDate(dayAbbreviation, pattern);
  }
}
