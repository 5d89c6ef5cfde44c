/*
 * Checks SystemPropsParser placeholder replacement, ScVersion ordering and stepping, and MimeMgr
 * content-type helpers.
 */
package eu.velvevo.commons.initapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;

class InitappTest {

  @Test
  void replacesPropsFromContextThenSystem() {
    Map<String, Object> vProps = new HashMap<>();
    vProps.put("a", "{b}!");
    vProps.put("b", "B");
    Map<String, Object> vNested = new HashMap<>(Map.of("n", "x{b}"));
    Map<String, Object> vSrc = new HashMap<>(Map.of("m", vNested));
    System.setProperty("initapp.test", "sys");
    try {
      // {a} gives {b}!, which resolves again to B!; initapp.test is not in the map and comes from
      // system properties; an unknown name becomes its bare name; an unclosed brace stays as
      // written.
      assertEquals("B!-sys-unknown-{open", SystemPropsParser.replaceProps("{a}-{initapp.test}-{unknown}-{open", vProps));
      // The map overload rewrites values in place, down into nested maps.
      SystemPropsParser.replaceProps(vSrc, vProps);
      assertEquals("xB", vNested.get("n"));
      // No registry here: the key stays, the failure is logged, and loading the registry reader
      // prints no stack trace.
      StringWriter vLog = new StringWriter();
      PrintStream vErr = System.err;
      ByteArrayOutputStream vErrBytes = new ByteArrayOutputStream();
      System.setErr(new PrintStream(vErrBytes, true));
      LogMgr.subscribeAsString(vLog, false);
      try {
        // A $ name is read as a registry path; with no registry the braces go and the path is
        // returned as is.
        assertEquals("$HKEY_LOCAL_MACHINE\\Soft\\\\v", SystemPropsParser.replaceProps("{$HKEY_LOCAL_MACHINE\\Soft\\\\v}"));
      } finally {
        // Restored in finally so a failed assertion leaves neither stderr nor the log subscriber
        // captured.
        System.setErr(vErr);
        LogMgr.unsubscribeAsString(vLog, false);
      }
      assertFalse(vErrBytes.toString().contains("Exception"));
      assertTrue(vLog.toString().contains("Exception"));
    } finally {
      System.clearProperty("initapp.test");
    }
  }

  @Test
  void versionsCompareAndStep() {
    ScVersion v123 = new ScVersion("1.2.3");
    // Parts compare as numbers: 2 is below 10, so 1.2.3 sorts before 1.10.
    assertTrue(v123.compareTo(new ScVersion("1.10")) < 0);
    assertTrue(new ScVersion("1.2").isPrefixOf(v123));
    assertTrue(v123.isContainedIn(new ScVersion("2"), new ScVersion("1.2")));
    assertEquals("1.2.4", v123.getNextVersion().toString());
    assertEquals("1.2.2", v123.getPreviousVersion().toString());
    // Trailing zeros are dropped before stepping down: 6.0 and 6.0.0 act as 6 and give 5, while
    // 6.2.0 acts as 6.2 and gives 6.1.
    assertEquals("5", new ScVersion("6.0").getPreviousVersion().toString());
    assertEquals("5", new ScVersion("6.0.0").getPreviousVersion().toString());
    assertEquals("6.1", new ScVersion("6.2.0").getPreviousVersion().toString());
    // Nothing precedes 0, so the result is undefined.
    assertTrue(new ScVersion("0").getPreviousVersion().isUndefined());
    assertEquals(new ScVersion("6"), new ScVersion(new ScVersion("6")));
    assertEquals("6.2", new ScVersion(new ScVersion("6.2")).toString());
  }

  @Test
  void mimeTypesAndContentTypes() {
    MimeMgr vMgr = MimeMgr.getDefaultMimeMgr();
    assertEquals("application/octet-stream", vMgr.searchMimeFromExt(new File("a/b.bin")));
    MimeMgr vOwn = new MimeMgr();
    vOwn.addEntry("xyz", "app/xyz", true);
    // Parameters after the semicolon are ignored when matching an extension.
    assertEquals("xyz", vOwn.searchExtFromContentType("app/xyz; charset=utf-8"));
    assertEquals("windows-1252", MimeMgr.extractCharsetFromContentType("text/html; charset=windows-1252; x", null));
    // The charset comes back lowercase, and parsing stops at the next semicolon.
    assertEquals("utf-8", MimeMgr.extractCharsetFromContentType("text/html; charset=UTF-8", null));
    assertEquals("text/html", MimeMgr.extractMimeFromContentType("text/html; charset=x"));
    // The query is cut before looking for the extension, even though it holds slashes.
    assertEquals(".html", MimeMgr.extractLastExtFromUrl("/a/b.html?next=/c/d"));
    assertEquals("html", MimeMgr.extractLastExtFromUrlNoPoint("/a/b.html?next=/c/d"));
    assertEquals("text/html; charset=utf-8", MimeMgr.buildContentType("text/html", "utf-8"));
  }
}
