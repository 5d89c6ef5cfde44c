/*
 * Loads extension-point XML with ExtPointsSaxHandler into an ExtPoints, then checks preferences,
 * sorted entry lists and role permissions, and also how the handler clones. A subclass logs every
 * setPref call so the test sees values that the loaded state does not keep.
 */
package eu.velvevo.commons.extpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.User_Perms;

class ExtPointsTest {

  static RolesSet roles(String... pRoles) {
    RolesSet vSet = new RolesSet();
    vSet.addAll(Arrays.asList(pRoles));
    return vSet;
  }

  @Test
  void loadsPrefsListsAndRoles() throws Exception {
    List<String> vStored = new ArrayList<>();
    // Keeps super's behaviour and logs each call in document order, even one that a higher
    // authority level shadows.
    ExtPoints vExt = new ExtPoints() {
      @Override
      public synchronized boolean setPref(String pCd, int pLevelAuthority, Object pValue, boolean pOverwriteParent) {
        vStored.add(pCd + "=" + pValue);
        return super.setPref(pCd, pLevelAuthority, pValue, pOverwriteParent);
      }
    };
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    ExtPointsSaxHandler vHandler = new ExtPointsSaxHandler(vExt);
    // The handler must be attached before parse, as the content handler for the whole document.
    vHandler.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader("<extPoints>"
        + "<pref code=\"p\" value=\"low\" levelAuthority=\"1\"/><pref code=\"p\" value=\"high\" levelAuthority=\"2\"/>"
        + "<pref code=\"p\" value=\"ignored\" levelAuthority=\"1\"/><pref code=\"n\" type=\"java.lang.Integer\" value=\"7\"/>"
        + "<pref code=\"b\" type=\"eu.velvevo.commons.util.xml.BeanLoader\" class=\"java.util.ArrayList\"/><pref code=\"after\" value=\"a\"/>"
        + "<entryList listCode=\"l\" entryCode=\"b\" value=\"B\" sortKey=\"2\"/><entryList listCode=\"l\" entryCode=\"a\" value=\"A\" sortKey=\"1\"/>"
        + "<rolesJson>[{\"role\": \"editor\", \"priority\": 5, \"allow\": [\"admin\"], \"deny\": [\"adminSyst\"]}, "
        + "{\"role\": \"top\", \"priority\": 2147483647, \"allow\": [\"use\"]}, {\"role\": \"low\", \"priority\": -2, \"deny\": [\"use\"]}]</rolesJson>"
        + "</extPoints>")));
    // The level 2 value wins; the later level 1 pref still reaches setPref, as vStored shows, but
    // does not replace it.
    assertEquals("high", vExt.getPref("p", null));
    // The type attribute turns the text 7 into an Integer.
    assertEquals(7, vExt.getPref("n", null));
    // Entries come out by sortKey, not document order.
    assertEquals(Arrays.asList("A", "B"), vExt.getList("l"));
    // b is built by BeanLoader as an empty ArrayList, shown as []; prefs without type stay
    // strings.
    assertEquals(List.of("p=low", "p=high", "p=ignored", "n=7", "b=[]", "after=a"), vStored);

    assertEquals(Boolean.TRUE, vExt.hasPermission(User_Perms.create_user, roles("editor")));
    assertEquals(Boolean.FALSE, vExt.hasPermission(User_Perms.admin_userSync, roles("editor")));
    assertEquals(Boolean.FALSE, vExt.hasPermission(User_Perms.sync_user, roles("editor")));
    // low, priority -2, denies use and top, priority 2147483647, allows it; with both roles the
    // answer is TRUE.
    assertEquals(Boolean.TRUE, vExt.hasPermission(Root_Perms.use, roles("low", "top")));
    assertEquals(Boolean.TRUE, vExt.hasPermission(User_Perms.data_role, roles("~default")));
    assertEquals(Boolean.FALSE, vExt.hasPermission(Root_Perms.admin, roles("main:~fallback")));
    assertEquals(Boolean.TRUE, vExt.hasPermission(User_Perms.use_users, roles("main:~fallback")));
    assertEquals(Boolean.FALSE, vExt.hasPermission(Root_Perms.DENY, roles("main:~fallback")));
    // With no roles checkPermission throws ScSecurityError; the next call passes by returning
    // normally.
    assertThrows(ScSecurityError.class, () -> vExt.checkPermission(Root_Perms.admin, roles()));
    vExt.checkPermission(User_Perms.create_user, roles("editor", "main:~fallback"));
  }

  @Test
  void cloneKeepsTheOriginalBuffer() throws Exception {
    ExtPointsSaxHandler vHandler = new ExtPointsSaxHandler(new ExtPoints());
    // After clone the original keeps its buffer and the clone has null, so the two handlers do not
    // share one builder.
    vHandler.fStrBuilder = new StringBuilder("[]");
    ExtPointsSaxHandler vClone = (ExtPointsSaxHandler) vHandler.clone();
    assertEquals("[]", vHandler.fStrBuilder.toString());
    assertEquals(null, vClone.fStrBuilder);
    assertNotSame(vHandler, vClone);
  }
}
