/*
 * Turns JSON text into nested HashMap, ArrayList, String, Number, Boolean and null values by
 * recursive descent. readValue looks at the first significant char and dispatches to a reader, and
 * the object and array readers call readValue again for each member. All readers share fSrc,
 * fLength and the cursor fPos, and each one advances fPos past what it consumed, so one instance
 * parses one text at a time. parseValue demands that the whole input is a single value, while
 * parseValueNoEndCheck stops after the first value and reports where it stopped.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand made very simple JSON parser. Strings are always processed into the buffer fBuf.
 */
@SuppressWarnings("boxing")
public class JsonParser {
  /**
   * When this trace point is enabled, a parse failure is rethrown wrapped with the full input
   * text.
   */
  public static final TracePoint sTrace = TraceMgr.register(JsonParser.class.getName());

  /**
   * fPos is the index of the next unread char, and fLength is the exclusive end of fSrc.
   */
  protected int fPos, fLength;
  protected CharSequence fSrc;
  /**
   * readString and readNumber both clear this scratch buffer before use, so its content is valid
   * only until the next read.
   */
  protected StringBuilder fBuf = new StringBuilder(64);

  /**
   * First rejects a zero directly followed by a digit at the first digit found, so "-012" fails
   * while "0.5" passes. Then it narrows the type: "3.0" gives Integer 3, "1e10" gives Long
   * 10000000000 because the int cast saturates and differs, and "2.5" stays a Double.
   */
  public static Number parseJsonNumber(String pNum) {
    try {
      // if 0 is first number, then another number follow? Not Json compliant.
      int vNumLength = pNum.length();
      for (int i = 0; i < vNumLength; i++) {
        char vC = pNum.charAt(i);
        if (Character.isDigit(vC)) {
          if (vC == '0' && vNumLength > i + 1 && Character.isDigit(pNum.charAt(i + 1))) throw new ScException("Unsupported number format: " + pNum);
          break;
        }
      }
      double vDval = Double.parseDouble(pNum);
      int vIval = (int) vDval;
      if (vIval == vDval) return vIval;
      // check for long without using functions from Double class..
      long vLongVal = (long) vDval;
      if (vLongVal == vDval) return vLongVal;

      return vDval;
    } catch (NumberFormatException e) {
      // Malformed text that readNumber collected greedily, such as "1-2" or a lone "-", surfaces
      // here as an ScException.
      throw new ScException("Unsupported number format: " + pNum);
    }
  }

  /**
   * Only whitespace may follow the value, so "[1] x" throws at char 4.
   */
  public Object parseValue(CharSequence pJson) {
    if (pJson == null) {
      throw new ScException("Input string must not be null");
    }
    try {
      fPos = 0;
      fLength = pJson.length();
      fSrc = pJson;
      Object vValue = readValue();
      consumeWhitespace();
      if (fPos < fLength) {
        throw new ScException("Expected end of stream at char " + fPos);
      }
      return vValue;
    } catch (Exception e) {
      if (sTrace.isEnabled()) throw LogMgr.wrapMessage(e, "Json parsing failed:\n" + pJson.toString());
      else throw e;
    }
  }

  // Parses the passed text. Stops at the first char that causes the text to stop being json. Or when the parsed text is not json compliant.
  // In this case throws a ScException.
  public Object parseValueNoEndCheck(CharSequence pJson, int pStartOffset, MutableInt pEndOffset) {
    // Parsing starts at pStartOffset, and the index just after the value is written to pEndOffset
    // without skipping trailing whitespace. For example, "  42,x" from 0 returns 42 with end
    // offset 4.
    try {
      if (pJson == null) {
        throw new ScException("Input string may not be null");
      }
      fPos = pStartOffset;
      fLength = pJson.length();
      fSrc = pJson;
      Object vValue = readValue();
      pEndOffset.setValue(fPos);
      return vValue;
    } catch (Exception e) {
      if (sTrace.isEnabled()) throw LogMgr.wrapMessage(e, "Json parsing failed:\n" + pJson.toString());
      else throw e;
    }
  }

  /**
   * The dispatch char has already been consumed. readNumber receives it because it is part of the
   * number, while the other readers only need the chars after it. Empty or whitespace-only input
   * fails here.
   */
  protected Object readValue() {
    consumeWhitespace();
    if (fPos < fLength) {
      char vC = fSrc.charAt(fPos++);
      switch (vC) {
      case '"':
        return readString();
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return readNumber(vC);
      case '[':
        return readArray();
      case 'f':
        return readFalse();
      case 'n':
        return readNull();
      case 't':
        return readTrue();
      case '{':
        return readObject();
      default:
        throw new ScException("Unexpected token: " + vC);
      }
    }
    throw new ScException("Empty JSON string");
  }

  /**
   * Called after '{' has been consumed. vNeedsComma forces keys and commas to alternate, and a
   * comma directly before '}' is accepted. A duplicate key replaces the earlier value in the
   * HashMap.
   */
  protected Object readObject() {
    Map<String, Object> vObject = new HashMap<>();
    boolean vNeedsComma = false;
    consumeWhitespace();
    while (fPos < fLength) {
      char vCar = fSrc.charAt(fPos++);
      switch (vCar) {
      case '}':
        return vObject;
      case ',':
        if (!vNeedsComma) {
          throw new ScException("Unexpected comma in object literal");
        }
        vNeedsComma = false;
        break;
      case '"':
        if (vNeedsComma) {
          throw new ScException("Missing comma in object literal");
        }
        // The opening quote was consumed by the switch. consume then skips whitespace before the
        // colon, and readValue skips whitespace before the value.
        String vKey = readString();
        consume(':');
        vObject.put(vKey, readValue());
        vNeedsComma = true;
        break;
      default:
        throw new ScException("Unexpected token in object literal");
      }
      consumeWhitespace();
    }
    throw new ScException("Unterminated object literal");
  }

  protected Object readArray() {
    List<Object> vList = new ArrayList<>();
    boolean vNeedsComma = false;
    consumeWhitespace();
    while (fPos < fLength) {
      // The char is only peeked at, not consumed, because the default branch hands it to
      // readValue, which consumes it itself.
      char vCar = fSrc.charAt(fPos);
      switch (vCar) {
      case ']':
        fPos++;
        return vList;
      case ',':
        if (!vNeedsComma) {
          throw new ScException("Unexpected comma in array literal");
        }
        vNeedsComma = false;
        fPos++;
        break;
      default:
        if (vNeedsComma) {
          throw new ScException("Missing comma in array literal");
        }
        vList.add(readValue());
        vNeedsComma = true;
        break;
      }
      consumeWhitespace();
    }
    throw new ScException("Unterminated array literal");
  }

  /**
   * Called after the opening quote. Any char up to 0x1F is rejected, so a raw newline inside a
   * string fails, and escapes are decoded into fBuf.
   */
  protected String readString() {
    fBuf.setLength(0);
    while (fPos < fLength) {
      char vC = fSrc.charAt(fPos++);
      // Control characters are rejected
      if (vC <= 0x1F) {
        throw new ScException("String contains control character");
      }
      switch (vC) {
      case '"':
        return fBuf.toString();
      case '\\':
        if (fPos >= fLength) {
          throw new ScException("Unterminated string");
        }
        vC = fSrc.charAt(fPos++);
        switch (vC) {
        case 'b':
          fBuf.append('\b');
          break;
        case 't':
          fBuf.append('\t');
          break;
        case 'n':
          fBuf.append('\n');
          break;
        case 'f':
          fBuf.append('\f');
          break;
        case 'r':
          fBuf.append('\r');
          break;
        case 'u':
          if (fLength - fPos < 5) throw new ScException("Invalid character code: \\u" + fSrc.subSequence(fPos, fLength));
          try {
            fBuf.append((char) HexaUtils.decodeHexa(fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++)));
          } catch (NumberFormatException nfx) {
            // the four hex digits have already been consumed
            throw new ScException("Invalid character code: " + fSrc.subSequence(fPos - 4, fPos));
          }
          break;
        case '"':
        // An escaped single quote is accepted here along with the JSON escapes.
        case '\'':
        case '\\':
        case '/':
          fBuf.append(vC);
          break;
        default:
          throw new ScException("Unexpected character in string: '\\" + vC + "'");
        }
        break;
      default:
        fBuf.append(vC);
      }
    }
    throw new ScException("Unterminated string literal");
  }

  /**
   * Greedily collects digits, signs, '.', 'e' and 'E' without checking grammar, and leaves
   * validation to parseJsonNumber. For example, "1.5e-3" is collected whole.
   */
  protected Number readNumber(char pFirst) {
    fBuf.setLength(0);
    fBuf.append(pFirst);
    while (fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      if (Character.isDigit(vCar) || vCar == '-' || vCar == '+' || vCar == '.' || vCar == 'e' || vCar == 'E') {
        fPos++;
        fBuf.append(vCar);
      } else {
        break;
      }
    }
    return parseJsonNumber(fBuf.toString());
  }

  protected Boolean readTrue() {
    // The leading letter was consumed by readValue, so only the rest of the literal is compared.
    // The length check keeps charAt within the input.
    if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'r' && fSrc.charAt(fPos + 1) == 'u' && fSrc.charAt(fPos + 2) == 'e') {
      fPos += 3;
      return Boolean.TRUE;
    }
    throw new ScException("Unexpected token: t");
  }

  protected Boolean readFalse() {
    if (fLength - fPos >= 4 && fSrc.charAt(fPos) == 'a' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 's' && fSrc.charAt(fPos + 3) == 'e') {
      fPos += 4;
      return Boolean.FALSE;
    }
    throw new ScException("Unexpected token: f");
  }

  protected Object readNull() {
    if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'u' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 'l') {
      fPos += 3;
      return null;
    }
    throw new ScException("Unexpected token: n");
  }

  /**
   * Skips only the four JSON whitespace chars and stops at end of input or at any other char.
   */
  protected void consumeWhitespace() {
    while (fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      switch (vCar) {
      case '\n':
      case '\r':
      case '\t':
      case ' ':
        fPos++;
        break;
      default:
        // stop non ws char
        return;
      }
    }
  }

  /**
   * Skips whitespace, then requires pToken, failing either at end of input or on any other char.
   */
  protected void consume(char pToken) {
    consumeWhitespace();
    if (fPos >= fLength) throw new ScException("Expected " + pToken + " but reached end of stream");
    char vCar = fSrc.charAt(fPos++);
    if (vCar == pToken) return;
    throw new ScException("Expected " + pToken + " found " + vCar);
  }

}
