/*
 * Evaluates expression trees over JSON values built from Maps, Lists, strings, numbers and
 * booleans, with UNDEFINED standing for values that are absent, as distinct from null.
 * parseJsonExp hands the text and any custom function map to JsonExpParser, and evalOn runs the
 * resulting tree on a fresh JsonExpCtx. That context holds a stack of alternating key and value
 * slots behind the root. Nodes chain through fChild: a node does its own step on the context, such
 * as pushing a field, and then passes the same context to its child. Function arguments run in a
 * reused sub-context that shares the caller's stack until a step up forces a copy. Variables live
 * in one map that is shared by reference with sub-contexts.
 */
package eu.velvevo.commons.syntax.jsonexp;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parser et evaluateur d'expressions JSON pour naviguer dans un arbre d'objets JSON.
 * Une expression JSON se compose :
 * <li>de champs (propriétés d'un objets, indices de tableaux),
 * <li>de fonctions (find, findDeep, length, eq, match, concat, ...),
 * <li>de fonctions de cast (double, ~double, int, ~int, long, ~long).
 */
public abstract class JsonExp<R> {
  
  /** Valeurs des objets de contextes qui n'existent pas dans le JSON parsé. */
  public static Object UNDEFINED = new Object() {
    // Checks in this class compare against the sentinel with ==; toString only gives it readable
    // text when it is printed directly.
    @Override
    public String toString() {
      return "undefined";
    }
  };

  // ===========================================================
  // API PUBLIQUE
  /** @return une expression JSON à partir d'une syntaxe en String. */
  public static <R> JsonExp<R> parseJsonExp(String pExp) {
    // Same as the two-argument form, but with no custom function map.
    return parseJsonExp(pExp, null);
  }

  /**
   * @param pExp l'expression JSON en String.
   * @param pCustomFunctions une map de fonctions custom.
   * @return une expression JSON à partir d'une syntaxe en String.
   */
  public static <R> JsonExp<R> parseJsonExp(String pExp, Map<String, Class<? extends JsonFunction>> pCustomFunctions) {
    JsonExpParser vParser = new JsonExpParser(pExp, pCustomFunctions);
    return vParser.parseExp();
  }

  /**
   * Evalue l'expression JSON sur l'objet JSON pJson.
   * @param pJson
   * @return le résultat de l'évaluation de l'expression.
   */
  final public R evalOn(Object pJson) {
    // Each call builds its own context with the root in slot 0 and no variables, so evaluations
    // share no navigation state; the cast to R is unchecked, so a type mismatch only shows where
    // the caller uses the result.
    JsonExpCtx vCtx = new JsonExpCtx(pJson);
    return (R) this.eval(vCtx);
  }

  /**
   * Evalue l'expression JSON sur l'objet JSON pJson initialisé avec les variables pVars.
   * @param pJson
   * @return le résultat de l'évaluation de l'expression.
   */
  final public R evalOn(Object pJson, Map<String, Object> pVars) {
    // pVars is kept by reference, so setVar and removeVar inside the expression change the
    // caller's map; with a null map, the first setVar creates a private map instead.
    JsonExpCtx vCtx = new JsonExpCtx(pJson, pVars);
    return (R) this.eval(vCtx);
  }

  /**
   * Evalue l'expression JSON sur l'objet JSON pJson et retourn un booleen.
   * @param pJson
   * @return le résultat de l'évaluation de l'expression sous forme d'un booleen.
   */
  public final boolean matchOn(Object pJson) {
    // Truthiness follows asBoolean: null, UNDEFINED, false, zero and the empty string give false.
    Object vResp = evalOn(pJson);
    return asBoolean(vResp);
  }

  // ===========================================================
  // UTILS

  public static boolean asBoolean(Object pObj) {
    // Any List or Map counts as true, even when empty; NaN also counts as true because NaN != 0
    // holds.
    if(pObj == null || pObj == UNDEFINED)
      return false;
    if(pObj instanceof Boolean)
      return ((Boolean) pObj).booleanValue();
    if(pObj instanceof Number)
      return ((Number) pObj).doubleValue() != 0;
    if(pObj instanceof String)
      return ((String) pObj).length() > 0;
    return true;
  }

  /**
   * null and UNDEFINED become the literal words, so concat over a missing value yields text such
   * as "anull"; Lists and Maps are serialized as JSON rather than through their toString.
   */
  public static String asString(Object pObj) {
    if(pObj == null)
      return "null";
    if(pObj == UNDEFINED)
      return "undefined";
    if(pObj instanceof List || pObj instanceof Map) {
      return JsonSerializer.stringify(pObj);
    }
    return pObj.toString();
  }

  /**
   * Anything that is not a Number, including a numeric string such as "3", becomes the Integer 0.
   */
  public static Number asNumber(Object pObj) {
    if(!(pObj instanceof Number))
      return 0;
    return (Number) pObj;
  }

  public static double asDouble(Object pObj) {
    if(!(pObj instanceof Number))
      return 0;
    return ((Number) pObj).doubleValue();
  }

  /**
   * Number.intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; a non-number gives 0.
   */
  public static int asInt(Object pObj) {
    if(!(pObj instanceof Number))
      return 0;
    return ((Number) pObj).intValue();
  }

  public static long asLong(Object pObj) {
    if(!(pObj instanceof Number))
      return 0;
    return ((Number) pObj).longValue();
  }

  // ===========================================================
  // MISE EN OEUVRE
  public void setChild(JsonExp pChild) {
    // Nodes that read fChild (Field, Parent, Root, SubContext, Up, SetVar, RemoveVar, Find,
    // FindDeep, If) evaluate it on the context their step left and return its result instead of
    // their own; nodes such as Length or Sum ignore it.
    fChild = pChild;
  }

  /**
   * Context d'une expression pour le parcours de l'objet JSON initial.
   */
  protected static class JsonExpCtx {
    /** Stack des objets JSON de l'arbre parcourus pour l'expression courante à partir du node de départ (pair de clé/objet) */
    protected Object[] fStack;

    /** Indique si la stack est partagée ou non avec le parent. */
    protected boolean fStackShared;

    /** Offset courant de la stack */
    protected int fOffset;

    /** Variables du context en cours d'évaluation */
    protected Map<String, Object> fVars;

    /** Sous context créé pour l'évaluation des arguments, pour éviter d'en créer autant que de fois évalué */
    protected JsonExpCtx fSubCtx;

    /** Context parent */
    protected JsonExpCtx fParent;

    /**
     * Context à partir du node JSON pRoot.
     * @param pRoot Root de la navigation.
     */
    public JsonExpCtx(Object pRoot) {
      // Slot 0 holds the root and each step appends a key slot and then a value slot, so fOffset
      // stays even and points at the current object; nine slots hold the root plus four steps
      // before ensureStackLen grows the array.
      fStack = new Object[9]; // taille par défaut du stack, augmentée automatiquement si besoin
      fStack[0] = pRoot;
      fOffset = 0;
    }

    /**
     * Context à partir du node JSON pRoot initialisé avec les variables.
     * @param pRoot  Root de la navigation.
     * @param pVars Variables du context en cours.
     */
    public JsonExpCtx(Object pRoot, Map<String, Object> pVars) {
      // The variable map is shared, not copied.
      this(pRoot);
      fVars = pVars;
    }

    /**
     * Contexte "copie" du pParent partageant le même stack et conservant les variables.
     * @param pParent Le parent de ce sous context.
     */
    public JsonExpCtx(JsonExpCtx pParent) {
      // The parent's array is read directly. fStackShared makes the first removeLastChild or
      // removeChildren copy it, because once the offset drops, a later addChild would overwrite
      // slots at or below the parent's offset.
      fParent = pParent;
      fStack = pParent.fStack;
      fStackShared = true;
      fOffset = pParent.fOffset;
      fVars = pParent.fVars;
    }

    /**
     * Context initialisé à partir du node JSON pRoot qui descend du contexte pParent.
     * @param pParent le contexte parent. Permet d'avoir accès aux variables du contexte en cours.
     * @param pRoot Le nouveau root pour ce sous-context
     */
    public JsonExpCtx(JsonExpCtx pParent, Object pRoot) {
      // Gets its own fresh stack, but keeps the parent link for Up and the parent's variable map.
      this(pRoot);
      fParent = pParent;
      fVars = pParent.fVars;
    }

    public Object getCurrentObject() {
      return fStack[fOffset];
    }

    public Object getCurrentKeyOrIndex() {
      // For a List step the key is the Integer index; at the root there is no key and null is
      // returned.
      return fOffset > 0 ? fStack[fOffset - 1] : null;
    }

    public void addChild(Object pKey, Object pObject) {
      // Both new slots, offset+1 and offset+2, must fit, which needs a length of offset+3; for
      // example, offset 8 in the initial nine slots needs 11 and grows the array to 23.
      ensureStackLen(fOffset + 3);
      fStack[++fOffset] = pKey;
      fStack[++fOffset] = pObject;
    }

    public void removeLastChild() {
      if(fStackShared) { // Si le stack dépend du parent, on copie
        // The copy keeps slots 0 to offset, so the root stays when the offset cannot drop;
        // addChild regrows it when needed.
        fStack = Arrays.copyOfRange(fStack, 0, fOffset + 1, Object[].class);
        fStackShared = false;
      }
      // At the root the offset stays 0, so a parent step from the root stays on the root; from
      // offset 4 it goes back to 2.
      if(fOffset >= 2) {
        fOffset -= 2;
      }
    }

    public void removeChildren() {
      fOffset = 0;
      if(fStackShared) { // Si le stack dépend du parent, on copie
        // Only slot 0 is live after the reset; copyOfRange pads with nulls if the shared array is
        // shorter than five.
        fStack = Arrays.copyOfRange(fStack, 0, 5, Object[].class);
        fStackShared = false;
      }
    }

    public Object getVar(String pKey) {
      if(fVars == null)
        return null;
      return fVars.get(pKey);
    }

    public Object setVar(String pKey, Object pValue) {
      // A map created here belongs to this context alone: contexts that copied fVars while it was
      // null keep their own reference and do not see the new variable.
      if(fVars == null)
        fVars = new HashMap<>();
      return fVars.put(pKey, pValue);
    }

    public Object removeVar(String pKey) {
      if(fVars == null)
        return null;
      return fVars.remove(pKey);
    }

    /**
     * Find and FindDeep call this before their scan and call endLocalVar in a finally block; both
     * bodies are empty.
     */
    public void startLocalVar() {

    }

    public void endLocalVar() {

    }

    /**
     * One sub-context per context is reused for every argument and is resynced here to this stack
     * and offset, so each argument starts at the caller's position and the caller's offset is
     * never moved by it; fVars and fParent are not refreshed on reuse.
     */
    public JsonExpCtx getSubCtxForArg() {
      if(fSubCtx == null) {
        fSubCtx = new JsonExpCtx(this);
      } else {
        fSubCtx.fStack = fStack;
        fSubCtx.fStackShared = true;
        fSubCtx.fOffset = fOffset;
      }
      return fSubCtx;
    }

    /**
     * This uses the same fSubCtx object as getSubCtxForArg, so a later argument evaluation resyncs
     * it back onto this stack.
     */
    public JsonExpCtx getSubCtxForNewRoot(Object pNewRoot) {
      if(fSubCtx == null) {
        fSubCtx = new JsonExpCtx(this, pNewRoot);
      } else {
        // removeChildren runs first, so when the reused sub-context still shares this stack, the
        // new root is written into a copy and not over this context's slot 0.
        fSubCtx.removeChildren();
        fSubCtx.fStack[0] = pNewRoot;
      }
      return fSubCtx;
    }

    /**
     * The clone shares this stack under the copy-on-step-up rule, but takes this context's parent
     * rather than this context, so an Up inside it climbs one more level.
     */
    public JsonExpCtx cloneCtx() {
      JsonExpCtx vCtx = new JsonExpCtx(this);
      vCtx.fParent = this.fParent;
      return vCtx;
    }

    protected void ensureStackLen(int pLen) {
      if(fStack.length < pLen) {
        // Only slots 0 to fOffset are live, so only those are copied; the new array belongs to
        // this context alone, which clears fStackShared.
        Object[] vNew = new Object[pLen + 12];
        System.arraycopy(fStack, 0, vNew, 0, fOffset + 1);
        fStack = vNew;
        fStackShared = false;
      }
    }

  }

  /**
   * Indique que l'evaluation est figée et ne dépend jamais du json parcouru (sauf s'il contient des membres eux-mêmes Final).
   */
  public interface IFinal {
    // NOP
  }

  /** Expression à évaluer le cas échéant */
  protected JsonExp fChild;

  /**
   * Evalue l'expression sur le contexte pCtx.
   * @param pCtx Le contexte courant
   * @return la évaluation de l'expression sur ce contexte.
   */
  protected abstract Object eval(JsonExpCtx pCtx);

  // ===========================================================
  // MAP STATIQUE DES FONCTIONS

  protected static Map<String, Class<? extends JsonFunction>> sFunctions = new HashMap<>();
  static {
    // Stack
    sFunctions.put("this", This.class);
    // Maps each function name used in expression text to its implementing class; the map is
    // static, so these entries are shared by the whole process.
    sFunctions.put("key", Key.class);
    sFunctions.put("parent", Parent.class);
    sFunctions.put("root", Root.class);
    sFunctions.put("subContext", SubContext.class);
    sFunctions.put("up", Up.class);

    sFunctions.put("find", Find.class);
    sFunctions.put("findDeep", FindDeep.class);

    // Vars
    sFunctions.put("getVar", GetVar.class);
    sFunctions.put("setVar", SetVar.class);
    sFunctions.put("removeVar", RemoveVar.class);

    // Objects & String
    sFunctions.put("length", Length.class);
    sFunctions.put("eq", Equals.class);
    sFunctions.put("match", Match.class);
    sFunctions.put("concat", Concat.class);

    // Boolean
    sFunctions.put("not", Not.class);
    sFunctions.put("or", Or.class);
    sFunctions.put("and", And.class);

    // Castings
    sFunctions.put("double", AsDouble.class);
    // Names with a leading ~ map to the Parse variants, which also accept strings; the plain names
    // accept only Numbers and fall back otherwise.
    sFunctions.put("~double", ParseDouble.class);

    sFunctions.put("int", AsInt.class);
    sFunctions.put("~int", ParseInt.class);

    sFunctions.put("long", AsLong.class);
    sFunctions.put("~long", ParseLong.class);

    // Numbers
    sFunctions.put("sum", Sum.class);
    sFunctions.put("substract", Substract.class);
    sFunctions.put("mult", Multiply.class);
    sFunctions.put("div", Divide.class);
    sFunctions.put("mod", Modulo.class);

    sFunctions.put("mt", MoreThan.class);
    sFunctions.put("mte", MoreOrEqualThan.class);
    sFunctions.put("lt", LessThan.class);
    sFunctions.put("lte", LessOrEqualThan.class);

    sFunctions.put("if", If.class);
    sFunctions.put("throw", Throw.class);
  }

  /**
   * Yields null whatever the context.
   */
  protected static JsonExp EMPTY = new JsonExp() {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return null;
    }
  };
  /**
   * Shared instances; Constant ignores the context, so one node can serve any number of trees.
   */
  protected static Constant EXP_TRUE = new Constant(Boolean.TRUE);
  protected static Constant EXP_FALSE = new Constant(Boolean.FALSE);
  protected static Constant EXP_NULL = new Constant(null);
  protected static Constant EXP_UNDEF = new Constant(UNDEFINED);

  // ===========================================================
  // LES DIFFERENTES EXPRESSIONS

  protected static class Field extends JsonExp {
    public String fKey;

    public Field(String pKey) {
      fKey = pKey;
    }

    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // A missing Map key gives null from Map.get, while a step into a scalar, null or UNDEFINED
      // gives UNDEFINED; for example, "a" on {} yields null but "a" on 5 yields UNDEFINED.
      Object vObj = pCtx.getCurrentObject();
      if(vObj instanceof Map) {
        Object vCh = ((Map) vObj).get(fKey);
        // The String key is pushed, so a later Key step returns it.
        pCtx.addChild(fKey, vCh);
        return fChild != null ? fChild.eval(pCtx) : vCh;
      } else if(vObj instanceof List) {
        try {
          // Lists take the key as a numeric index, pushed as an Integer; an index outside
          // 0..size-1 gives UNDEFINED, and a non-numeric key makes parseInt throw, which the catch
          // below handles.
          int vIndex = Integer.parseInt(fKey);
          Object vCh = vIndex >= 0 && vIndex < ((List) vObj).size() ? ((List) vObj).get(vIndex) : UNDEFINED;
          pCtx.addChild(vIndex, vCh);
          return fChild != null ? fChild.eval(pCtx) : vCh;
        } catch (Exception ex) {
          pCtx.addChild(fKey, UNDEFINED);
          return fChild != null ? fChild.eval(pCtx) : UNDEFINED;
        }
      } else {
        // A step is pushed even when nothing can be read, so a following Parent removes exactly
        // this pair and comes back to the object.
        pCtx.addChild(fKey, UNDEFINED);
        return fChild != null ? fChild.eval(pCtx) : UNDEFINED;
      }
    }
  }

  protected static class Constant extends JsonExp implements IFinal {
    public Object fValue;

    public Constant(Object pValue) {
      fValue = pValue;
    }

    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Returns the same stored object each time.
      return fValue;
    }
  }

  // ===========================================================
  // FONCTIONS TOUTES PUISSANTES

  protected static abstract class JsonFunction extends JsonExp {
    protected JsonExp[] fArgs;

    public void setArgs(JsonExp[] pArgs) {
      fArgs = pArgs;
    }

    public Object evalArg(int pIndex, JsonExpCtx pCtx) {
      // The argument runs in the synced sub-context, so any navigation inside it leaves pCtx where
      // it was.
      return fArgs[pIndex].eval(pCtx.getSubCtxForArg());
    }

    public JsonExp getArg(int pIndex) {
      return fArgs[pIndex];
    }

    public int countArgs() {
      return fArgs.length;
    }
  }

  protected static abstract class JsonMethod extends JsonFunction {
    /**
     * Indique que le premier argument est l'objet courant et n'est pas présent dans fArgs[].
     */
    public boolean asMethod;

    @Override
    public Object evalArg(int pIndex, JsonExpCtx pCtx) {
      // With asMethod, index 0 is the current object and fArgs shifts by one: in method form,
      // evalArg(1) reads fArgs[0].
      if(asMethod) {
        if(pIndex == 0) {
          return pCtx.getCurrentObject();
        } else {
          return fArgs[pIndex - 1].eval(pCtx.getSubCtxForArg());
        }
      } else {
        return fArgs[pIndex].eval(pCtx.getSubCtxForArg());
      }
    }

    @Override
    public JsonExp getArg(int pIndex) {
      if(asMethod) {
        if(pIndex == 0) {
          return null;
        } else {
          return fArgs[pIndex - 1];
        }
      } else {
        return fArgs[pIndex];
      }
    }

    @Override
    public int countArgs() {
      // With no argument array, method form still counts the implicit current object as one
      // argument.
      if(fArgs == null)
        return asMethod ? 1 : 0;
      return asMethod ? fArgs.length + 1 : fArgs.length;
    }
  }

  // ===========================================================
  // LES FONCTIONS

  protected static class Key extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return pCtx.getCurrentKeyOrIndex();
    }
  }

  protected static class This extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return pCtx.getCurrentObject();
    }
  }

  protected static class Parent extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Changes the caller's context in place, so the steps that follow see the popped position.
      pCtx.removeLastChild();
      return fChild != null ? fChild.eval(pCtx) : pCtx.getCurrentObject();
    }
  }

  protected static class Root extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      pCtx.removeChildren();
      return fChild != null ? fChild.eval(pCtx) : pCtx.getCurrentObject();
    }
  }

  protected static class SubContext extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Java evaluates the argument before getSubCtxForNewRoot runs, so the argument still sees
      // the caller's position; the child then navigates from the new root.
      JsonExpCtx vSubCtx = pCtx.getSubCtxForNewRoot(evalArg(0, pCtx));
      return fChild != null ? fChild.eval(vSubCtx) : vSubCtx.getCurrentObject();
    }
  }

  protected static class Up extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Returns the current object of the context that created this one, not the caller's; at top
      // level there is no parent, so the caller's context is used.
      JsonExpCtx vUpCtx = pCtx.fParent;
      if(vUpCtx == null) {
        vUpCtx = pCtx;
      }
      // On clone car le contexte retourné ne doit pas être modifié
      return fChild != null ? fChild.eval(vUpCtx.cloneCtx()) : vUpCtx.getCurrentObject();
    }
  }
  
  /// Variable ///

  protected static class GetVar extends JsonFunction implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // The name goes through asString, so a null name looks up "null"; an unknown name gives null
      // rather than UNDEFINED.
      return pCtx.getVar(asString(evalArg(0, pCtx)));
    }
  }

  protected static class SetVar extends JsonFunction {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // The name is evaluated before the value; the previous value, or null, is returned when
      // there is no child.
      Object vOld = pCtx.setVar(asString(evalArg(0, pCtx)), evalArg(1, pCtx));
      return fChild != null ? fChild.eval(pCtx) : vOld;
    }
  }

  protected static class RemoveVar extends JsonFunction {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Returns the removed value, or null if the name was unset or no map exists.
      Object vOld = pCtx.removeVar(asString(evalArg(0, pCtx)));
      return fChild != null ? fChild.eval(pCtx) : vOld;
    }
  }

  /// Objets & String ///

  protected static class Length extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // List, string and Map are tested in that order; any other value returns the second argument
      // as given if there is one, else 0, so length(5, -1) gives -1.
      Object vObj = evalArg(0, pCtx);
      if(vObj instanceof List) {
        return ((List) vObj).size();
      } else if(vObj instanceof CharSequence) {
        return ((CharSequence) vObj).length();
      } else if(vObj instanceof Map) {
        return ((Map) vObj).size();
      } else if(countArgs() > 1) {
        return evalArg(1, pCtx);
      }
      return 0;
    }
  }

  /** Si le pattern est une constante, il n'est compilé qu'une fois, sinon il est compilé à chaque utilisation. */
  protected static class Match extends JsonMethod implements IFinal {
    protected Pattern fPattern;

    @Override
    public void setArgs(JsonExp[] pArgs) {
      // In method form the pattern is fArgs[0], because the subject is implicit; otherwise it is
      // fArgs[1]. A constant pattern is compiled once here, before the arguments are stored.
      JsonExp vPattern = pArgs[asMethod ? 0 : 1];
      if(vPattern instanceof Constant) {
        fPattern = Pattern.compile(((Constant) vPattern).fValue.toString());
      }
      super.setArgs(pArgs);
    }

    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Pattern vPattern = fPattern != null ? fPattern : Pattern.compile(asString(evalArg(1, pCtx)));
      // matches() needs the whole string to match, so "ab" against "a" is false; the subject goes
      // through asString, so null is tested as "null".
      return vPattern.matcher(asString(evalArg(0, pCtx))).matches();
    }
  }

  protected static class Concat extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Borrows a builder from PoolBuffers and gets the text back through
      // getStringAndFreeStringBuilder; for example, concat("a", null, 2) gives "anull2".
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      int vCount = countArgs();
      for(int i = 0; i < vCount; i++)
        vSb.append(asString(evalArg(i, pCtx)));
      return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }
  }

  /// Castings ///

  protected static class AsDouble extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // A numeric string is not a Number here, so double("3") gives 0.0; a fallback second
      // argument is returned unconverted.
      Object vObj = evalArg(0, pCtx);
      if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Double.valueOf(0.0);
      }
      return ((Number) vObj).doubleValue();
    }
  }

  protected static class ParseDouble extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vObj = evalArg(0, pCtx);
      if(vObj instanceof CharSequence) {
        // An unparseable string throws NumberFormatException instead of using the fallback.
        return Double.parseDouble(vObj.toString());
      } else if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Double.valueOf(0.0);
      }
      return ((Number) vObj).doubleValue();
    }
  }

  protected static class AsInt extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vObj = evalArg(0, pCtx);
      if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Integer.valueOf(0);
      }
      return ((Number) vObj).intValue();
    }
  }

  protected static class ParseInt extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vObj = evalArg(0, pCtx);
      if(vObj instanceof CharSequence) {
        // Integer.parseInt rejects decimals, so "3.5" throws, while the Number 3.5 gives 3.
        return Integer.parseInt(vObj.toString());
      } else if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Integer.valueOf(0);
      }
      return ((Number) vObj).intValue();
    }
  }

  protected static class AsLong extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vObj = evalArg(0, pCtx);
      if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Long.valueOf(0);
      }
      return ((Number) vObj).longValue();
    }
  }

  protected static class ParseLong extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vObj = evalArg(0, pCtx);
      if(vObj instanceof CharSequence) {
        return Long.parseLong(vObj.toString());
      } else if(!(vObj instanceof Number)) {
        return countArgs() >= 2 ? evalArg(1, pCtx) : Long.valueOf(0);
      }
      return ((Number) vObj).longValue();
    }
  }

  /// Math & Comparaisons ///

  protected static class Sum extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Every operand is read with asDouble, so non-numbers count as 0 and the result is always a
      // Double: sum(1, 2) gives 3.0.
      double vResult = asDouble(evalArg(0, pCtx));
      int vCount = countArgs();
      for(int i = 1; i < vCount; i++) {
        vResult += asDouble(evalArg(i, pCtx));
      }
      return vResult;
    }
  }

  protected static class Substract extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Left fold: substract(10, 3, 2) gives 5.0.
      double vResult = asDouble(evalArg(0, pCtx));
      int vCount = countArgs();
      for(int i = 1; i < vCount; i++) {
        vResult -= asDouble(evalArg(i, pCtx));
      }
      return vResult;
    }
  }

  protected static class Multiply extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      double vResult = asDouble(evalArg(0, pCtx));
      int vCount = countArgs();
      for(int i = 1; i < vCount; i++) {
        vResult *= asDouble(evalArg(i, pCtx));
      }
      return vResult;
    }
  }

  protected static class Divide extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Double division never throws: div(1, 0) gives Infinity and div(0, 0) gives NaN.
      double vResult = asDouble(evalArg(0, pCtx));
      int vCount = countArgs();
      for(int i = 1; i < vCount; i++) {
        vResult /= asDouble(evalArg(i, pCtx));
      }
      return vResult;
    }
  }

  protected static class Modulo extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Left fold of %: mod(17, 5, 2) is 2 % 2, giving 0.0.
      double vResult = asDouble(evalArg(0, pCtx));
      int vCount = countArgs();
      for(int i = 1; i < vCount; i++) {
        vResult %= asDouble(evalArg(i, pCtx));
      }
      return vResult;
    }
  }

  protected static class MoreThan extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Non-numbers count as 0, so mt("5", 3) is false; any comparison involving NaN is false.
      return asDouble(evalArg(0, pCtx)) > asDouble(evalArg(1, pCtx));
    }
  }

  protected static class MoreOrEqualThan extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return asDouble(evalArg(0, pCtx)) >= asDouble(evalArg(1, pCtx));
    }
  }

  protected static class LessThan extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return asDouble(evalArg(0, pCtx)) < asDouble(evalArg(1, pCtx));
    }
  }

  protected static class LessOrEqualThan extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return asDouble(evalArg(0, pCtx)) <= asDouble(evalArg(1, pCtx));
    }
  }

  /// Boolean ///

  protected static class Not extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return !asBoolean(evalArg(0, pCtx));
    }
  }

  protected static class Or extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Stops at the first truthy argument without evaluating the rest; with no arguments the
      // result is false.
      int vCount = countArgs();
      for(int i = 0; i < vCount; i++) {
        if(asBoolean(evalArg(i, pCtx))) {
          return true;
        }
      }
      return false;
    }
  }

  protected static class And extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // Stops at the first falsy argument; with no arguments the result is true.
      int vCount = countArgs();
      for(int i = 0; i < vCount; i++) {
        if(!asBoolean(evalArg(i, pCtx))) {
          return false;
        }
      }
      return true;
    }
  }

  protected static class Equals extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vFirst = evalArg(0, pCtx);
      Object vSecond = evalArg(1, pCtx);
      // null and UNDEFINED are treated as equal to each other and to nothing else.
      if(vFirst == null || vFirst == UNDEFINED)
        return vSecond == null || vSecond == UNDEFINED;
      else if(vSecond == null || vSecond == UNDEFINED)
        return false;
      // Numbers compare by double value, so Integer 1 equals Double 1.0, but the string "1" never
      // equals the number 1.
      if(vFirst instanceof Number) {
        if(!(vSecond instanceof Number))
          return false;
        double vD1 = ((Number) vFirst).doubleValue();
        double vD2 = ((Number) vSecond).doubleValue();
        return vD1 == vD2;

      } else {
        return vFirst.equals(vSecond);
      }
    }
  }

  /// Navigation & Sélection ///

  protected static class Find extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // The condition is fetched rather than evaluated; it runs once per element, with that
      // element as the current object and its key or index as the key.
      JsonExp vCond = getArg(1);
      Object vObj = evalArg(0, pCtx);
      JsonExpCtx vSubCtx = pCtx.getSubCtxForArg();
      vSubCtx.startLocalVar();
      try {
        if(vObj instanceof List) {
          int vKey = -1;
          Iterator vIt = ((List) vObj).iterator();
          while(vIt.hasNext()) {
            Object vCh = vIt.next();
            // Re-fetching resyncs the sub-context onto pCtx, which drops what the previous
            // element's test pushed.
            vSubCtx = pCtx.getSubCtxForArg();
            vSubCtx.addChild(++vKey, vCh);
            if(asBoolean(vCond.eval(vSubCtx))) {
              // The match is pushed onto the caller's context, so the child starts on it and a
              // Parent step goes back to the searched container.
              pCtx.addChild(vKey, vCh);
              return fChild != null ? fChild.eval(pCtx) : vCh;
            }
          }
        } else if(vObj instanceof Map) {
          for(Map.Entry<String, Object> vEntry : (Set<Map.Entry<String, Object>>) ((Map) vObj).entrySet()) {
            vSubCtx = pCtx.getSubCtxForArg();
            vSubCtx.addChild(vEntry.getKey(), vEntry.getValue());
            if(asBoolean(vCond.eval(vSubCtx))) {
              pCtx.addChild(vEntry.getKey(), vEntry.getValue());
              return fChild != null ? fChild.eval(pCtx) : vEntry.getValue();
            }

          }
        }
        // With no match an UNDEFINED pair is still pushed, so the stack shape matches the found
        // case.
        pCtx.addChild(UNDEFINED, UNDEFINED);
        return fChild != null ? fChild.eval(pCtx) : UNDEFINED;
      } finally {
        vSubCtx.endLocalVar();
      }
    }
  }

  protected static class FindDeep extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      JsonExp vCond = getArg(1);
      Object vObj = evalArg(0, pCtx);
      JsonExpCtx vSubCtx = pCtx.getSubCtxForArg();
      vSubCtx.startLocalVar();
      try {
        // On success deepFind leaves pCtx with the whole path pushed, so the current object is the
        // match.
        if(deepFind(vObj, vCond, pCtx)) {
          return fChild != null ? fChild.eval(pCtx) : pCtx.getCurrentObject();
        }
        pCtx.addChild(UNDEFINED, UNDEFINED);
        return fChild != null ? fChild.eval(pCtx) : UNDEFINED;
      } finally {
        vSubCtx.endLocalVar();
      }
    }

    /**
     * Depth-first search with each element tested before its descendants. For example, with
     * {a:{b:1}} and the test this == 1, the pairs "a",{b:1} and "b",1 stay pushed.
     */
    private boolean deepFind(Object pObj, JsonExp pCond, JsonExpCtx pCtx) {
      if(pObj instanceof List) {
        int vKey = -1;
        for(Object vCh : (List<Object>) pObj) {
          JsonExpCtx vSubCtx = pCtx.getSubCtxForArg();
          vSubCtx.addChild(++vKey, vCh);
          // Pushed before the test so the path is in place when returning true; removeLastChild
          // pops it again when neither the element nor its subtree matches.
          pCtx.addChild(vKey, vCh);
          if(asBoolean(pCond.eval(vSubCtx)))
            return true;
          if(deepFind(vCh, pCond, pCtx))
            return true;
          pCtx.removeLastChild();
        }
      } else if(pObj instanceof Map) {
        for(Map.Entry<String, Object> vEntry : (Set<Map.Entry<String, Object>>) ((Map) pObj).entrySet()) {
          JsonExpCtx vSubCtx = pCtx.getSubCtxForArg();
          Object vVal = vEntry.getValue();
          vSubCtx.addChild(vEntry.getKey(), vVal);
          pCtx.addChild(vEntry.getKey(), vVal);

          if(asBoolean(pCond.eval(vSubCtx)))
            return true;
          if(deepFind(vVal, pCond, pCtx))
            return true;
          pCtx.removeLastChild();
        }
      }
      return false;
    }

  }

  /// Flow Control ///

  protected static class If extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      Object vResult;
      // Only the chosen branch runs, directly on pCtx rather than a sub-context, so navigation in
      // it moves the caller; with a child, the branch value is dropped and the child runs from
      // where the branch left pCtx.
      if(asBoolean(evalArg(0, pCtx))) {
        vResult = getArg(1).eval(pCtx);
      } else if(countArgs() >= 3) {
        vResult = getArg(2).eval(pCtx);
      } else {
        // A false condition with no else branch gives UNDEFINED.
        vResult = UNDEFINED;
      }
      return fChild != null ? fChild.eval(pCtx) : vResult;
    }
  }

  protected static class Throw extends JsonMethod implements IFinal {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      // eval declares no checked exceptions, so ScException is unchecked and propagates out of
      // evalOn with the argument's text as its message.
      throw new ScException(asString(evalArg(0, pCtx)));
    }
  }

  protected static class ForEach extends JsonMethod {
    @Override
    protected Object eval(JsonExpCtx pCtx) {
      return null;
    }

  }

}
