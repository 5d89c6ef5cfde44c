package com.velvevo.xsldom.xalan.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevo.s.fw.util.xsl.HDateFct;

class XalanTest {

  static final String NS = "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:m=\"xalan://com.velvevo.xsldom.xalan.lib.ExsltMath\""
      + " xmlns:s=\"xalan://com.velvevo.xsldom.xalan.lib.ExsltStrings\" xmlns:set=\"xalan://com.velvevo.xsldom.xalan.lib.ExsltSets\""
      + " xmlns:dt=\"xalan://com.velvevo.xsldom.xalan.lib.ExsltDatetime\" xmlns:c=\"xalan://com.velvevo.xsldom.xalan.lib.ExsltCommon\""
      + " xmlns:x=\"xalan://com.velvevo.xsldom.xalan.lib.Extensions\" xmlns:h=\"xalan://com.velvevo.s.fw.util.xsl.HDateFct\""
      + " xmlns:redirect=\"xalan://com.velvevo.xsldom.xalan.lib.Redirect\" extension-element-prefixes=\"redirect\"";

  /**
   * The template matches the root and the output method is text, so the result is only the
   * concatenated string values.
   */
  static String transform(String pTemplate, String pXml) throws Exception {
    String vXsl = "<xsl:stylesheet version=\"1.0\" " + NS + "><xsl:output method=\"text\"/><xsl:template match=\"/\">" + pTemplate
        + "</xsl:template></xsl:stylesheet>";
    Transformer vTransformer = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(vXsl)));
    StringWriter vOut = new StringWriter();
    vTransformer.transform(new StreamSource(new StringReader(pXml)), new StreamResult(vOut));
    return vOut.toString();
  }

  @Test
  void exsltFunctionsRunInXalan() throws Exception {
    String vXml = "<r><n>3</n><n>9</n><n>5</n><a>x</a><a>y</a><b>y</b></r>";
    // Traced from the input: max and min of 3, 9, 5 give 9 and 3, sqrt(4) gives 2, one a precedes
    // the second a, removing the first a leaves y, and the last loop splits 'a+b' with an empty
    // separator into one token per character.
    assertEquals("9|3|9|2|abc|---|3|1|y|y|2010|3|string|1|true|2|1|a,+,b,|", transform(
        "<xsl:value-of select=\"m:max(//n)\"/>|<xsl:value-of select=\"m:min(//n)\"/>|<xsl:value-of select=\"m:highest(//n)\"/>|"
            + "<xsl:value-of select=\"m:sqrt(4)\"/>|<xsl:value-of select=\"s:concat(s:tokenize('a,b,c', ','))\"/>|"
            + "<xsl:value-of select=\"s:padding(3, '-')\"/>|<xsl:value-of select=\"count(s:split('a b c'))\"/>|"
            + "<xsl:value-of select=\"count(set:leading(//a, //a[2]))\"/>|<xsl:value-of select=\"set:difference(//a, //a[1])\"/>|"
            + "<xsl:value-of select=\"set:distinct(//b)\"/>|<xsl:value-of select=\"dt:year('2010-03-04')\"/>|"
            + "<xsl:value-of select=\"dt:monthInYear('2010-03-04')\"/>|<xsl:value-of select=\"c:objectType('t')\"/>|"
            + "<xsl:value-of select=\"count(x:intersection(//a, //a[2] | //b))\"/>|<xsl:value-of select=\"x:hasSameNodes(//a, //a)\"/>|"
            + "<xsl:value-of select=\"count(x:tokenize('p q'))\"/>|<xsl:value-of select=\"count(x:distinct(//a[1] | //a[1]))\"/>|"
            + "<xsl:for-each select=\"s:split('a+b', '')\"><xsl:value-of select=\".\"/>,</xsl:for-each>|",
        vXml));
  }

  @Test
  void redirectWritesAFile(@TempDir File pDir) throws Exception {
    File vFile = new File(pDir, "out.txt");
    // Backslashes become slashes so a Windows temp path still works as the file attribute value.
    transform("<redirect:write file=\"" + vFile.getPath().replace('\\', '/') + "\">done</redirect:write>", "<r/>");
    assertEquals("done", Files.readString(vFile.toPath()));
  }

  @Test
  void datesFromJavaAndStylesheets() throws Exception {
    Calendar vCal = HDateFct.parseXmlDateTime("2020-01-02T03:04:05+01:00", "fr-FR");
    // 03:04:05 at +01:00 is 02:04:05 UTC on 2020-01-02, that is 1577930645000 ms, so the offset in
    // the text is applied.
    assertEquals(1577930645000L, vCal.getTimeInMillis());
    // The day is that of the JVM default zone, whatever the machine's.
    String vDay = LocalDate.ofInstant(vCal.toInstant(), ZoneId.systemDefault()).toString();
    assertEquals(vDay, HDateFct.toXmlDate(vCal));
    // The stylesheet parses the same instant written in UTC, with an underscore locale, and must
    // give the same default-zone day.
    assertEquals(vDay, transform("<xsl:value-of select=\"h:toXmlDate(h:parseXmlDateTime('2020-01-02T02:04:05Z', 'fr_FR'))\"/>", "<r/>"));
    assertEquals(vCal.getTimeInMillis(), HDateFct.parseXmlDateTime(HDateFct.toXmlDateTime(vCal), null).getTimeInMillis());

    // Two threads formatting at once each get their own date.
    Calendar vOther = HDateFct.parseXmlDateTime("1999-12-31T12:00:00Z", null);
    String vText = HDateFct.toXmlDateTime(vCal);
    String vOtherText = HDateFct.toXmlDateTime(vOther);
    AtomicBoolean vMixed = new AtomicBoolean();
    Thread vThread = new Thread(() -> formatMany(vOther, vOtherText, vMixed));
    vThread.start();
    formatMany(vCal, vText, vMixed);
    vThread.join();
    assertFalse(vMixed.get());
  }

  static void formatMany(Calendar pCal, String pExpected, AtomicBoolean pMixed) {
    // Stops early once either thread has seen a wrong result, so a failure need not run all 20000
    // rounds.
    for (int i = 0; i < 20000 && !pMixed.get(); i++) {
      try {
        if (!pExpected.equals(HDateFct.toXmlDateTime(pCal))) pMixed.set(true);
      } catch (RuntimeException e) {
        // A thrown exception counts as a failure too, not only a wrong string.
        pMixed.set(true);
      }
    }
  }
}
