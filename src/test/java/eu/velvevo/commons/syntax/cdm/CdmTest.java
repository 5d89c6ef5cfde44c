/*
 * Tests the CDM text format through its push parser, its serializer and object builder, and its
 * pull cursor. A recorder handler flattens push events into short strings, so a whole parse can be
 * compared as one list. The cursor tests step through sources with the goto methods. They check
 * the returned codes together with the current name, value, depth and offset. They also cover
 * rewinding to read the same entry again, and a parser taken from and given back to the pool.
 */
package eu.velvevo.commons.syntax.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.util.lang.ScException;

class CdmTest {

  /** Records the events of a push parse. */
  static class Recorder implements ICdmHandler {
    final List<String> fEvents = new ArrayList<>();

    @Override
    public void property(CharSequence pName, Object pValue) {
      // CharSequence values are wrapped in single quotes so a string is told apart from a number,
      // boolean or null printed bare; a null name prints as null, which is how root scalars show
      // up below.
      fEvents.add(pName + "=" + (pValue instanceof CharSequence ? "'" + pValue + "'" : pValue));
    }

    @Override
    public void startObject(CharSequence pName) {
      // The markers '(', '*', ')' and '-' match the characters that open and close objects and
      // arrays in the sources parsed here.
      fEvents.add(pName + "(");
    }

    @Override
    public void startArray(CharSequence pName) {
      fEvents.add(pName + "*");
    }

    @Override
    public void endObject() {
      fEvents.add(")");
    }

    @Override
    public void endArray() {
      fEvents.add("-");
    }
  }

  static List<String> parse(String pCdm) {
    Recorder vRec = new Recorder();
    new CdmParser().parse(pCdm, vRec);
    return vRec.fEvents;
  }

  @Test
  void pushParseAndRoundTrip() throws Exception {
    // Trace: '(' opens the root, reported with an empty name; a!1! is the number 1; a quoted name
    // takes '.' before its quoted value, and '' inside quotes reads as one quote; l* opens an
    // array whose entries have empty names; !T! is true and !! is null; '-' and ')' close the
    // array and the object.
    assertEquals(Arrays.asList("(", "a=1", "b c='it's'", "l*", "=true", "=null", "-", ")"), parse("(a!1!'b c'.'it''s'l*!T!!!-)"));
    Map<String, Object> vTree = new LinkedHashMap<>();
    vTree.put("a b", "it's");
    vTree.put("n", 2.5);
    vTree.put("l", Arrays.asList(1, "x", Map.of("k", false)));
    // The map mixes a key with a space, a value with a quote, a double and a list holding a map,
    // so the round trip must keep both quoting and value types for Map.equals to hold.
    String vCdm = CdmSerializer.serializeCdmObject(vTree, new StringBuilder()).toString();
    assertEquals(vTree, CdmObjectBuilder.parseCdm(vCdm));
    assertEquals(Map.of("j", 1), CdmObjectBuilder.parseCdmOrJson(" {\"j\": 1}"));
    // A top-level list starts with '*' and no name, strings are quoted, and numbers sit between
    // '!' marks.
    assertEquals("*'a'!1!'b'-", CdmSerializer.serializeCdmObject(Arrays.asList("a", 1, "b"), new StringBuilder()).toString());
    // The extra ')' closes past the root and must be rejected.
    assertThrows(ScException.class, () -> parse("(a!1!))"));
  }

  @Test
  void rootScalarsKeepTheirType() {
    // Root scalars come with a null name and keep their types: number, true, null, and a string
    // whose doubled quote is read as one.
    assertEquals(List.of("null=42"), parse("!42!"));
    assertEquals(List.of("null=true"), parse("!T!"));
    assertEquals(List.of("null=null"), parse("!!"));
    assertEquals(List.of("null='bob ' w'"), parse("'bob '' w'"));
  }

  @Test
  void pullCursorWalksSiblingsAndEnds() {
    CdmParser vParser = new CdmParser();
    vParser.setSource("a(b!1!c'x')d!2!");
    // The cursor lands on a; the sibling step then skips a's children b and c and lands on d. The
    // expected offset, 15, equals the source length, just past the '!' that closes d's value.
    assertEquals(4, vParser.gotoFirstChildData());
    assertTrue(vParser.currNameEquals("a"));
    assertEquals(16, vParser.gotoNextSiblingData());
    assertEquals("d", vParser.getCurrName().toString());
    assertEquals(2, vParser.getCurrValue());
    assertEquals(0, vParser.getCurrDepth());
    assertEquals(15, vParser.getCurrOffset());
    assertEquals(2, vParser.gotoNextData());

    vParser.setSource("o(i(z!1!)w!2!)q!3!");
    vParser.gotoFirstChildData();
    vParser.gotoNextData();
    vParser.gotoNextData();
    // After the three steps above, this step and the following gotoEnd both return 8; the next
    // data is then q, not w, so w was skipped.
    assertEquals(8, vParser.gotoNextData());
    assertEquals(8, vParser.gotoEnd());
    assertEquals(16, vParser.gotoNextData());
    assertEquals("q", vParser.getCurrName().toString());

    vParser.setSource("l*!1!!-2!!3!-r!4!");
    vParser.gotoFirstChildData();
    // !-2! is an array entry holding a negative number, not the '-' that ends the array; gotoEnd
    // skips it and 3 to the close of l, so the next data is r with value 4.
    assertEquals(16, vParser.gotoNextData());
    assertEquals(128, vParser.gotoEnd());
    assertEquals(16, vParser.gotoNextData());
    assertEquals(4, vParser.getCurrValue());
  }

  @Test
  void pullCursorReadsQuotedNamesAgainAfterRewind() {
    CdmParser vParser = CdmParser.getPooledParser();
    vParser.setSource("('a b'!1!'c d'(e!2!))");
    vParser.gotoFirstChildData();
    assertEquals(16, vParser.gotoFirstChildData());
    assertEquals("a b", vParser.getCurrName().toString());
    // Rewinding before a quoted name must let the next step parse that name again, as the equal
    // name read after it shows.
    vParser.rewindBeforeCurrentData();
    assertEquals(16, vParser.gotoNextData());
    assertEquals("a b", vParser.getCurrName().toString());
    assertEquals(4, vParser.gotoNextData());
    vParser.rewindBeforeCurrentData();
    assertEquals(4, vParser.gotoNextData());
    assertTrue(vParser.currNameEquals("c d"));
    assertEquals(2, vParser.getCurrDepth());
    // The pooled parser goes back to the pool once the test is done with it.
    CdmParser.freePooledParser(vParser);
  }
}
