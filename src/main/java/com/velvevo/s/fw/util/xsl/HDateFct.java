package com.velvevo.s.fw.util.xsl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Fonctions XPath/Xsl pour manipuler les dates
 *
 */
public class HDateFct {

  /**
   * If initialisation fails, the error is logged and the field stays null; any later call that
   * uses it then throws NullPointerException.
   */
  static protected DatatypeFactory sDataTypeFactory = null;
  static protected SimpleDateFormat sDateTimeFormat_W3CDTF = null;
  static protected SimpleDateFormat sDateFormat_XML = null;
  static {
    try {
      sDataTypeFactory = DatatypeFactory.newInstance();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    try {
      // XXX writes the offset with a colon, such as "+01:00", and "Z" for a zero offset.
      sDateTimeFormat_W3CDTF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    try {
      sDateFormat_XML = new SimpleDateFormat("yyyy-MM-dd");
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Création d'une date à partir d'un texte XML au format XMLSCHEMA (YYYY-MM-DDThh:mm:ss.sssLTZ)
   * @param pDate Date
   * @param pLocale Locale (ex fr-FR) null : utilise la locale par défaut
   */
  static public final Calendar parseXmlDateTime(String pDate, String pLocale) {
    Locale vLocale = (pLocale != null) ? LocaleUtils.getLocale(pLocale) : Locale.getDefault();
    XMLGregorianCalendar vXmlDate = sDataTypeFactory.newXMLGregorianCalendar(pDate);
    // With a null time zone, the offset in the text is used when present; otherwise the default
    // zone applies.
    return vXmlDate.toGregorianCalendar(null, vLocale, null);
  }

  /**
   * Conversion d'une date en texte XML au format W3CDTF YYYY-MM-DDThh:mm:ss+01:00
   */
  static public final String toXmlDateTime(Calendar pCalendar) {
    // Only the instant is kept; it is formatted in the formatter's zone, which is the JVM default,
    // not the calendar's zone. The shared formatter is used by one thread at a time.
    synchronized (sDateTimeFormat_W3CDTF) {
      return sDateTimeFormat_W3CDTF.format(pCalendar.getTime());
    }
  }

  /**
   * Conversion d'une date en texte XML au format xs:date 'yyyy-MM-dd'
   */
  static public final String toXmlDate(Calendar pCalendar) {
    // The day is computed in the JVM default zone, not the calendar's zone.
    synchronized (sDateFormat_XML) {
      return sDateFormat_XML.format(pCalendar.getTime());
    }
  }
}
