/*
 * Parses compact expression text into a chain of JsonExp fragments, each introduced by a marker:
 * '.' for a field name, '^' for a function, '>' for a function used as a method, '#' for a
 * constant. parseExp reads fragments one after another, links each as the child of the previous
 * one through setChild, and returns the first. Function arguments in parentheses are
 * comma-separated chains parsed the same way, so calls can nest. fOffset is the next character to
 * read, fEnd is the exclusive limit, and each parse method advances fOffset past what it consumed.
 * For example '.a^f(#1,.b)', with f registered, gives Field a whose child is f, with Constant 1.0
 * and Field b as arguments.
 */
package eu.velvevo.commons.syntax.jsonexp;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Map;

public class JsonExpParser {

  protected CharSequence                                    fTxt;
  protected int                                             fEnd;
  protected int                                             fOffset;
  protected StringBuilder                                   fSb       = new StringBuilder();
  /**
   * Pool of argument lists reused across calls; a nested call takes its own list while the outer
   * call's list is still filling.
   */
  protected ArrayList<ArrayList<JsonExp>>                   fArgs     = new ArrayList<>();
  protected Map<String, Class<? extends JsonExp.JsonFunction>> fCustomFunctions;

  public JsonExpParser(CharSequence pTxt) {
    fTxt = pTxt;
    fOffset = 0;
    fEnd = pTxt.length();
  }

  public JsonExpParser(CharSequence pTxt, int pStart, int pEnd) {
    fTxt = pTxt;
    fOffset = pStart;
    fEnd = pEnd;
  }

  public JsonExpParser(CharSequence pTxt, Map<String, Class<? extends JsonExp.JsonFunction>> pCustomFunctions) {
    this(pTxt);
    fCustomFunctions = pCustomFunctions;
  }

  public JsonExpParser(CharSequence pTxt, int pStart, int pEnd, Map<String, Class<? extends JsonExp.JsonFunction>> pCustomFunctions) {
    this(pTxt, pStart, pEnd);
    fCustomFunctions = pCustomFunctions;
  }

  public JsonExp parseExp() {
    // Empty or all-blank text yields JsonExp.EMPTY.
    JsonExp vRoot = parseFrag(nextNoSpaceChar());
    char vNext = nextNoSpaceChar();
    JsonExp vCurrent = vRoot;
    while (true) {
      if (vNext == '\0')
        break;
      vCurrent = setChild(vCurrent, parseFrag(vNext));
      vNext = nextNoSpaceChar();
    }
    return vRoot;
  }

  protected JsonExp parseFrag(char pC) {
    switch (pC) {
      case '\0':
        return JsonExp.EMPTY;
      case '.':
        return new JsonExp.Field(parseRawNameOrString());
      case '>':
        return parseFunction(true);
      case '^':
        return parseFunction(false);
      case '#':
        return parseConstant();
      case ')':
        throw newParserError("Too many closed parenthesis");
      default:
        throw newParserError("Fragment type unknown " + fTxt.charAt(fOffset - 1));
    }
  }

  /**
   * The first character is taken without the identifier check. After it, letters, digits and
   * underscore are read, and the first other character is left unread, so '.ab-c' gives "ab" with
   * "-c" next.
   */
  protected String parseRawNameOrString() {
    int vStart = fOffset;
    char vC = fTxt.charAt(fOffset++);
    if (vC == '\'')
      return parseString();
    while (fOffset < fEnd) {
      vC = fTxt.charAt(fOffset++);
      if (!((vC >= 'a' && vC <= 'z') || (vC >= 'A' && vC <= 'Z') || (vC >= '0' && vC <= '9') || vC == '_')) {
        --fOffset;
        break;
      }
    }
    return fTxt.subSequence(vStart, fOffset).toString();
  }

  /**
   * Starts just after the opening quote; a backslash keeps the following character literally, so
   * \' adds a quote without ending the string.
   */
  protected String parseString() {
    char vC;
    fSb.setLength(0);
    while (fOffset < fEnd) {
      vC = fTxt.charAt(fOffset++);
      switch (vC) {
        case '\'':
          return fSb.toString();
        case '\\':
          vC = fTxt.charAt(fOffset++);
          break;
      }
      fSb.append(vC);
    }
    throw newParserError("End string ' missing");
  }

  protected JsonExp.JsonFunction parseFunction(boolean pAsMethod) {
    String vName = parseFunctionName();
    // Built-in functions are looked up first, so a custom function with the same name is never
    // chosen.
    Class<? extends JsonExp.JsonFunction> vClass = JsonExp.sFunctions.get(vName);
    if (vClass == null && fCustomFunctions != null) {
      vClass = fCustomFunctions.get(vName);
    }
    if (vClass == null)
      throw newParserError("Function name '" + vName + "' unknown");
    JsonExp.JsonFunction vInst;
    try {
      // Each fragment gets a new instance from the no-argument constructor; any reflective failure
      // becomes a parser error.
      vInst = vClass.getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      throw newParserError(e.getMessage());
    }
    if (pAsMethod) {
      if (vInst instanceof JsonExp.JsonMethod) {
        ((JsonExp.JsonMethod)vInst).asMethod = true;
      }
      else {
        throw newParserError("This function '" + vName + "' can not be used method");
      }
    }
    char vC = nextNoSpaceChar();
    ArrayList<JsonExp> vArgs = null;
    if (vC == '(') {
      if (fArgs.size() > 0) {
        vArgs = fArgs.remove(fArgs.size() - 1);
      }
      else {
        vArgs = new ArrayList<>();
      }
      char vNext = nextNoSpaceChar();
      // A leading comma is skipped before each argument, and '()' gives an empty argument array.
      while (vNext != ')') {
        if (vNext == ',')
          vNext = nextNoSpaceChar();
        JsonExp vRoot = parseFrag(vNext);
        vNext = nextNoSpaceChar();
        JsonExp vCurrent = vRoot;
        while (true) {
          if (vNext == ',' || vNext == ')')
            break;
          if (vNext == '\0')
            throw newParserError("Close parenthesis missing");
          vCurrent = setChild(vCurrent, parseFrag(vNext));
          vNext = nextNoSpaceChar();
        }
        vArgs.add(vRoot);
      }
      // The arguments are copied into an array so the list can be cleared and returned to the
      // pool.
      vInst.setArgs(vArgs.toArray(new JsonExp[vArgs.size()]));
      vArgs.clear();
      fArgs.add(vArgs);
    }
    else if (vC != '\0') {
      // The character is handed back so it starts the next fragment; at the end marker nothing was
      // read, so the offset stays at fEnd.
      --fOffset; // not parenthesis
    }
    return vInst;
  }

  protected JsonExp setChild(JsonExp pParent, JsonExp pChild) {
    if (pParent instanceof JsonExp.IFinal)
      throw newParserError("Final expression " + pParent.getClass().getSimpleName() + " do not allowed child");
    pParent.setChild(pChild);
    return pChild;
  }

  protected String parseFunctionName() {
    // The character at the start is always part of the name. The name ends before a delimiter or
    // any character at or below a space, which is left unread.
    int vStart = fOffset++;
    while (fOffset < fEnd) {
      char vC = fTxt.charAt(fOffset);
      if (vC == '(' || vC == '>' || vC == '^' || vC == '.' || vC == ',' || vC == '#' || vC == '@' || vC == ')' || vC <= ' ') {
        break;
      }
      fOffset++;
    }
    return fTxt.subSequence(vStart, fOffset).toString();
  }

  protected JsonExp.Constant parseConstant() {
    char vC = fTxt.charAt(fOffset++);
    switch (vC) {
      case '\'':
        return new JsonExp.Constant(parseString());
      case 'T':
        return JsonExp.EXP_TRUE;
      case 'F':
        return JsonExp.EXP_FALSE;
      case 'N':
        return JsonExp.EXP_NULL;
      case 'U':
        return JsonExp.EXP_UNDEF;
      case '{':
      case '[':
        MutableInt vEnd = new MutableInt();
        // Embedded JSON is parsed from the bracket itself, and vEnd receives the offset just past
        // the value.
        JsonExp.Constant vResult = new JsonExp.Constant(new JsonParser().parseValueNoEndCheck(fTxt, fOffset - 1, vEnd));
        fOffset = vEnd.fValue;
        return vResult;
      default:
        // +,-.0123456789 sans /
        if ((vC >= '+' && vC <= '9' && vC != '/') || vC == ',') {
          // A number starts with +, comma, -, dot or a digit. Later characters may also be e or E
          // but not a comma, so in '#1,#2' the comma ends the first constant; '#-1.5e3' gives the
          // Double -1500.0.
          int vStart = fOffset - 1;
          while (fOffset < fEnd) {
            vC = fTxt.charAt(fOffset);
            if ((vC >= '+' && vC <= '9' && vC != '/' && vC != ',') || vC == 'e' || vC == 'E') {
              fOffset++;
            }
            else {
              break;
            }
          }
          return new JsonExp.Constant(Double.valueOf(fTxt.subSequence(vStart, fOffset).toString()));
        }
        throw newParserError("Invalid constant " + vC);
    }
  }

  /**
   * Skips characters at or below a space and returns '\0' at the end of the range.
   */
  protected char nextNoSpaceChar() {
    char vC;
    while (fOffset < fEnd) {
      vC = fTxt.charAt(fOffset++);
      if (vC > ' ')
        return vC;
    }
    return '\0';
  }

  protected ScException newParserError(String pMsg) {
    return new ScException(pMsg + "\nOffset:" + fOffset + "\n" + fTxt);
  }

}
