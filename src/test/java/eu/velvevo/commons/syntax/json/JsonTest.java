/*
 * Covers the JSON tooling: the tree parser and its number rules, and the event reader driving
 * standard, fragment and stack handlers. It also covers the serializers to text and to handlers,
 * and key paths. Trees from JsonParser serve as the reference that the other routes must
 * reproduce. Comparisons use equals on maps and lists.
 */
package eu.velvevo.commons.syntax.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

class JsonTest {

  /**
   * The fixture mixes an int, a fraction, an exponent beyond int range, a string with escapes,
   * true and null, so each number and literal rule is hit.
   */
  static final String JSON = "{\"a\": [1, 2.5, 3e9, \"x\\u00e9\\n\"], \"b\": {\"c\": true, \"d\": null}}";

  @Test
  void parserBuildsMapsListsAndNumbers() {
    Map<?, ?> vRoot = (Map<?, ?>) new JsonParser().parseValue(JSON);
    // List.equals compares element types too: 1 stays Integer, 2.5 is a Double, and 3e9 becomes
    // the Long 3000000000 because it does not fit an int.
    assertEquals(Arrays.asList(1, 2.5, 3000000000L, "xé\n"), vRoot.get("a"));
    assertEquals(Boolean.TRUE, ((Map<?, ?>) vRoot.get("b")).get("c"));
    // A null value still leaves its key in the map.
    assertTrue(((Map<?, ?>) vRoot.get("b")).containsKey("d"));

    MutableInt vEnd = new MutableInt();
    assertEquals(List.of(1), new JsonParser().parseValueNoEndCheck("x [1] y", 2, vEnd));
    // Parsing starts at index 2 on '['; the end, 5, is the index just past ']', and the trailing
    // text is not checked.
    assertEquals(5, vEnd.fValue);
    // An integral value written with a fraction still comes back as the Integer 3.
    assertEquals(3, JsonParser.parseJsonNumber("3.0"));
  }

  @Test
  void parserRejectsBadInput() {
    // Content after the value, a leading zero and a malformed unicode escape are each rejected.
    assertThrows(ScException.class, () -> new JsonParser().parseValue("[1] 2"));
    assertThrows(ScException.class, () -> JsonParser.parseJsonNumber("012"));
    assertThrows(ScException.class, () -> new JsonParser().parseValue("\"\\u00zz\""));
    // An escaped newline is decoded, but a raw newline in the input is rejected.
    assertEquals("a\nb", JsonReader.unescapeJsString("a\\nb").toString());
    assertThrows(ScException.class, () -> JsonReader.unescapeJsString("a\\nb\n"));
  }

  @Test
  void readerFillsStandardHandlerAndKeepsSource() {
    JsonStandardHandler vHandler = new JsonStandardHandler();
    JsonReader vReader = new JsonReader(vHandler);
    // Parsing from offset 4 returns the end offset in the whole string, JSON.length() + 4, while
    // getSource gives only the parsed text without the four-char prefix.
    assertEquals(JSON.length() + 4, vReader.parseValue("xx  " + JSON, 4));
    assertEquals(new JsonParser().parseValue(JSON), vHandler.getRoot());
    assertEquals(JSON, vReader.getSource().toString());
  }

  @Test
  void fragmentHandlerHandsBackControlWhenItsParentEnds() {
    JsonStandardHandler vRoot = new JsonStandardHandler();
    JsonReader vReader = new JsonReader(vRoot);
    FragmentJsonStandardHandler vChild = new FragmentJsonStandardHandler();
    JsonHandlerBase vParent = new JsonHandlerBase() {
      @Override
      protected void xStartObject() {
        // The child's root below is the whole document, so fDepth is already 1 when the outer
        // object starts.
        if (fDepth == 1) vChild.initHandlerInObject(vReader);
      }
    };
    vParent.initHandler(vReader);
    vReader.parseValue("{\"a\": {\"b\": 1}}");
    assertEquals(Map.of("a", Map.of("b", 1)), vChild.getRoot());
    // After the parse, the reader's handler is again the one it was built with.
    assertSame(vRoot, vReader.getJsonHandler());

    // Reused for a plain value, the child no longer passes its end to its parent.
    vChild.reset();
    vChild.initHandler(vReader);
    vReader.parseValue("[2]");
    assertEquals(List.of(2), vChild.getRoot());
    assertSame(vRoot, vReader.getJsonHandler());
    // The root handler received none of these events.
    assertEquals(null, vRoot.getRoot());
  }

  @Test
  void handlerStackMatchesKeyPaths() {
    List<Double> vFound = new ArrayList<>();
    JsonHandlerStack vHandler = new JsonHandlerStack() {
      @Override
      protected void xSetKey(CharSequence pKey) {
        // Only a, b and café are listed here; the value under c is not among the expected results.
        addInStack(pKey, "a", "b", "caf\u00e9");
      }

      @Override
      protected void xStartObject2() {
        if (keysEndsWith("b")) vFound.add(-1.0);
      }

      @Override
      protected void xSetNumber(double pValue) {
        if (keysAre("a", "b") || keysEndsWith("caf\u00e9")) vFound.add(pValue);
        if (keysIs("b", -1)) vFound.add(-pValue);
      }
    };
    JsonReader vReader = new JsonReader();
    vHandler.initHandler(vReader);
    // An escaped key reaches the handler as a StringBuilder.
    vReader.parseValue("{\"a\": {\"b\": 1, \"c\": 2}, \"b\": {\"b\": 3}, \"caf\\u00e9\": 9}");
    // Trace: a.b gives 1.0 through keysAre; the object under root key b gives -1.0 when it starts;
    // b.b gives -3.0 through keysIs, which does not match a.b; and the escaped café key gives 9.0
    // through keysEndsWith.
    assertEquals(List.of(1.0, -1.0, -3.0, 9.0), vFound);
  }

  @Test
  void serializersWriteToAppendableAndHandlers() {
    Object vTree = new JsonParser().parseValue(JSON);
    String vText = JsonSerializer.stringify(vTree);
    // Stringified text parses back to an equal tree.
    assertEquals(vTree, new JsonParser().parseValue(vText));

    JsonStandardHandler vHandler = new JsonStandardHandler();
    new JsonSerializerToHandler(vHandler).val(vTree);
    assertEquals(vTree, vHandler.getRoot());

    StringBuilder vSb = new StringBuilder();
    new JsonReader(new JsonSerializerHandler(new JsonSerializer(vSb))).parseValue(JSON);
    // Piping the reader into a serializer drops the fixture's spaces and yields the same text as
    // stringify.
    assertEquals(vText, vSb.toString());

    StringBuilder vFrag = new StringBuilder();
    new JsonSerializer(vFrag).startArray().valStringStart().valStringPush("a\"").valStringPush("b").valStringEnd().endArray();
    // The pushed pieces are escaped as one string, so the quote gets a backslash.
    assertEquals("[\"a\\\"b\"]", vFrag.toString());
  }

  @Test
  void pathReadsIndexesAndKeys() {
    Object vTree = new JsonParser().parseValue("{\"a\": [{\"b\": \"found\"}]}");
    assertEquals("found", JsonPath.compilePath("a.0.b").execute(vTree));
    // A name segment on a list yields null instead of an error.
    assertEquals(null, JsonPath.compilePath("a.x.b").execute(vTree));
  }
}
