/*
 * Checks predicate composition, the small expression reader, SecuredBag snapshots, and that the
 * URI tree order agrees between Java strings and their UTF-8 bytes. The reader calls share one
 * MutableInt cursor that each call advances, so their order matters.
 */
package eu.velvevo.commons.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

class CollectionsTest {

  @Test
  void predicatesCombineAndParse() {
    IPredicate<String> vA = pS -> pS.startsWith("a");
    IPredicate<String> vB = pS -> pS.endsWith("b");
    // A null operand is accepted, so the result here behaves like vA and vB.
    IPredicate<String> vAnd = PredicateUtils.and(PredicateUtils.and(null, vA), vB);
    IPredicate<String> vOr = PredicateUtils.or(vA, vB);
    assertTrue(vAnd.match("ab"));
    assertFalse(vAnd.match("a"));
    assertTrue(vOr.match("cb"));
    assertTrue(new PredicateUtils.PredicateNot<>(vA).match("b"));

    String vExp = "  fn (x , y^)z) rest";
    MutableInt vCursor = new MutableInt();
    PredicateUtils.eatWhiteSpace(vExp, vCursor, vExp.length());
    assertEquals("fn", PredicateUtils.getWord(vExp, vCursor, vExp.length()).toString());
    PredicateUtils.eatWhiteSpace(vExp, vCursor, vExp.length());
    int vStart = vCursor.fValue;
    // getParams trims blanks around each parameter and stops at the first ')' even after '^',
    // keeping the caret, while getString below reads '^)' as a literal ')' and goes on to the next
    // one.
    assertEquals(List.of("x", "y^"), strings(PredicateUtils.getParams(vExp, vCursor, vExp.length())));
    vCursor.setValue(vStart);
    // Restarts just after the comma, so the read keeps the leading space.
    vCursor.fValue = vExp.indexOf(',') + 1;
    assertEquals(" y)z", PredicateUtils.getString(')', vExp, vCursor, vExp.length()).toString());
  }

  @Test
  void paramsKeepEmptyOnes() {
    // An empty slot between commas or before ')' still counts as a parameter.
    assertEquals(List.of("a", "", "b"), strings(PredicateUtils.getParams("(a,,b)", new MutableInt(), 6)));
    assertEquals(List.of("a", ""), strings(PredicateUtils.getParams("(a,)", new MutableInt(), 4)));
    // Input that ends before the closing ')' throws ScException.
    assertThrows(ScException.class, () -> PredicateUtils.getParams("(a", new MutableInt(), 2));
    assertThrows(ScException.class, () -> PredicateUtils.getStringParam("(", new MutableInt(), 1));
  }

  /**
   * Converts the CharSequence parameters to Strings so List.equals compares text.
   */
  static List<String> strings(List<CharSequence> pList) {
    return pList.stream().map(CharSequence::toString).toList();
  }

  @Test
  void securedBagGivesFrozenSnapshots() {
    SecuredBag<String> vBag = new SecuredBag<>();
    vBag.add("a");
    assertTrue(vBag.addOnce("b"));
    assertFalse(vBag.addOnce("a"));
    // The frozen list is a snapshot: removing from the bag afterwards does not change it.
    List<String> vFrozen = vBag.asFrozenList();
    assertTrue(vBag.remove("a"));
    assertEquals(List.of("a", "b"), vFrozen);
    assertEquals(List.of("b"), vBag.removeAll());
    assertEquals(0, vBag.asFrozenList().size());
  }

  @Test
  void uriTreeOrderIsTheSameForCharsAndUtf8() {
    // The mix holds ASCII punctuation, both letter cases, DEL, a two-byte character and one
    // outside the BMP (a surrogate pair in UTF-16, four bytes in UTF-8), the spots where char
    // order and byte order can disagree.
    List<String> vUris = Arrays.asList("a/b", "a-b", "a.b", "A", "a", "é", "a\u007F", "a~", "Z", "𝄞", "ab");
    for (String v1 : vUris) {
      for (String v2 : vUris) {
        int vChars = Integer.signum(UriTreeComparator.SINGLETON.compare(v1, v2));
        int vUtf8 = Integer.signum(UriTreeComparator.SINGLETON_UTF8.compare(ByteBuffer.wrap(v1.getBytes(StandardCharsets.UTF_8)),
            ByteBuffer.wrap(v2.getBytes(StandardCharsets.UTF_8))));
        assertEquals(vChars, vUtf8, v1 + " / " + v2);
      }
    }
  }
}
