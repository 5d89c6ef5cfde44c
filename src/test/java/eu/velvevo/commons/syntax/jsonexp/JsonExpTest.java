/*
 * Evaluates JSON expressions against a parsed fixture: field paths, built-in and custom functions,
 * variables, truthiness and parent navigation. Expressions are compiled with parseJsonExp and run
 * with evalOn or matchOn.
 */
package eu.velvevo.commons.syntax.jsonexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;

class JsonExpTest {

  static final Object JSON = new JsonParser().parseValue(
      "{\"users\": [{\"name\": \"ann\", \"age\": 30}, {\"name\": \"bob\", \"age\": 40, \"tags\": {\"deep\": \"x\"}}], \"n\": 256, \"half\": 0.5}");

  /**
   * A custom function that doubles its first argument as a double; it is reached by the name given
   * in the map passed to parseJsonExp.
   */
  public static class Twice extends JsonExp.JsonFunction {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return asDouble(evalArg(0, pCtx)) * 2;
    }
  }

  static Object eval(String pExp) {
    return JsonExp.parseJsonExp(pExp).evalOn(JSON);
  }

  @Test
  void evaluatesFieldsFunctionsAndVariables() {
    assertEquals("bob", eval(".users.1.name"));
    assertEquals(2, eval(".users>length"));
    // find picks the user whose name equals bob and reads age 40; below, findDeep searches nested
    // values for the key deep, and concat turns the number 30 into text.
    assertEquals(40, eval("^find(.users, ^eq(.name, #'bob')).age"));
    assertEquals("x", eval("^findDeep(.users, ^eq(^key, #'deep'))"));
    assertEquals("ann-30", eval("^concat(.users.0.name, #'-', .users.0.age)"));
    assertEquals(true, eval(".users.0.name>match(#'a.*')"));
    // A missing path gives UNDEFINED, not null or an error.
    assertEquals(JsonExp.UNDEFINED, eval(".missing.deeper"));
    assertEquals("v", JsonExp.parseJsonExp("^getVar(#'x')").evalOn(JSON, Map.of("x", "v")));
    assertEquals("v", JsonExp.parseJsonExp("^root^getVar(#'x')").evalOn(JSON, Map.of("x", "v")));
    // asDouble makes the result the Double 60.0, not an int.
    assertEquals(60.0, JsonExp.parseJsonExp("^twice(.users.0.age)", Map.of("twice", Twice.class)).evalOn(JSON));
    assertTrue(JsonExp.parseJsonExp("^mt(.users.1.age, #35)").matchOn(JSON));
    // int drops the fraction of 7.9; the ~int form also reads a numeric string.
    assertEquals(7, eval("^int(#7.9)"));
    assertEquals(12, eval("^~int(#'12')"));
    assertEquals("[1]", JsonExp.asString(java.util.List.of(1)));
    // Unknown function names fail when the expression is compiled.
    assertThrows(ScException.class, () -> JsonExp.parseJsonExp("^nope()"));
  }

  @Test
  void numbersAreTrueUnlessZero() {
    // 256 and 0.5 are both true; only zero counts as false.
    assertEquals("yes", eval("^if(.n, #'yes', #'no')"));
    assertEquals("yes", eval("^if(.half, #'yes', #'no')"));
    assertFalse(JsonExp.asBoolean(0.0));
  }

  @Test
  void parentOfRootStaysOnRoot() {
    // On the root, parent stays on the root, a non-empty object, so not gives false; from users,
    // parent returns to the root, where n is 256.
    assertEquals(false, eval("^not(>parent)"));
    assertEquals(256, eval(".users>parent.n"));
  }
}
