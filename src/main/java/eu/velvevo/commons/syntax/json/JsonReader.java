/*
 * Parses one JSON value from a character sequence in a single forward pass and reports it as
 * events to an IJsonHandler instead of building a tree. parseValue sets the shared cursor state
 * (fSrc, fPos, fLength), then readValue dispatches on the first non-blank character to the object,
 * array, string, number or literal readers, which recurse through readValue for nested values and
 * all advance the same fPos. A handler must be set, through the constructor or setJsonHandler,
 * before parsing. Strings without escapes reach the handler as the single reused Frag view, while
 * escaped strings and numbers are built in the shared fBuf, so a received sequence is only valid
 * until the next string or number is read.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;

public class JsonReader implements IJsonHandler.IJsonHandlerHolder {
  /**
   * Offset at which the current parse began, kept for getSource.
   */
  protected int fJsonStart;
  /**
   * Cursor: index of the next unread character, shared and advanced by every reader.
   */
  protected int fPos;
  /**
   * Length of the whole input, not of the value; every reader stops at this bound.
   */
  protected int fLength;
  protected CharSequence fSrc;
  protected IJsonHandler fHandler;

  /**
   * Created lazily and cleared with setLength(0) at each use by readNumber and extractStr, so its
   * content is overwritten by the next string or number.
   */
  protected StringBuilder fBuf;
  protected Frag fFrag = new Frag();

  /**
   * Zero-copy view of fSrc over [fStart, fEnd); one instance is reused for every unescaped string.
   */
  protected class Frag implements CharSequence {
    protected int fStart, fEnd;

    @Override
    public CharSequence subSequence(int pStart, int pEnd) {
      // Indices are relative to the fragment, e.g. with fStart 5, subSequence(1, 3) reads source
      // positions 6 and 7.
      return fSrc.subSequence(fStart + pStart, fStart + pEnd);
    }

    @Override
    public int length() {
      return fEnd - fStart;
    }

    @Override
    public char charAt(int pIndex) {
      return fSrc.charAt(pIndex + fStart);
    }

    protected void setPos(int pStart, int pEnd) {
      fStart = pStart;
      fEnd = pEnd;
    }

    @Override
    public String toString() {
      return fSrc.subSequence(fStart, fEnd).toString();
    }

    @Override
    public boolean equals(Object pObj) {
      // Compares char by char with any CharSequence of the same length, so a Frag holding a key
      // can be matched directly against a String.
      if (pObj instanceof CharSequence) {
        CharSequence vOther = (CharSequence) pObj;
        if (vOther.length() != length()) return false;
        for (int i = length() - 1; i >= 0; i--) {
          if (charAt(i) != vOther.charAt(i))
            return false;
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Returns the input itself when it holds no backslash, otherwise a new StringBuilder; control
   * characters (0x1F and below) are rejected in both passes, and \' is accepted besides the usual
   * escapes.
   */
  public static CharSequence unescapeJsString(CharSequence pSeq) {
    int vOffset = 0;
    final int vLen = pSeq.length();

    // On essaie rapidement d'avancer avant le premier backslash
    for (; vOffset < vLen; vOffset++) {
      final char vC = pSeq.charAt(vOffset);
      if (vC <= 0x1F) throw new ScException("Json string contains control character : " + pSeq);

      if (vC == '\\')
        break;
    }

    // Et si on a rien trouvé on renvoie la séquence en entrée
    if (vOffset == vLen) return pSeq;

    // Sinon on décode tout à la volée...
    StringBuilder vSb = new StringBuilder(vLen);
    // Copies the prefix scanned before the first backslash; vOffset still points at that
    // backslash, so the loop below decodes it.
    vSb.append(pSeq, 0, vOffset);
    while (vOffset < vLen) {
      char vC = pSeq.charAt(vOffset++);
      if (vC <= 0x1F) throw new ScException("Json string contains control character : " + pSeq);
      switch (vC) {
        case '\\':
          if (vOffset >= vLen) throw new ScException("Unterminated json string : " + pSeq);
          vC = pSeq.charAt(vOffset++);
          switch (vC) {
            case '"':
              vSb.append('"'); break;
            case '\'':
              vSb.append('\''); break;
            case '\\':
              vSb.append('\\'); break;
            case '/':
              vSb.append('/'); break;
            case 'b':
              vSb.append('\b'); break;
            case 'f':
              vSb.append('\f'); break;
            case 'n':
              vSb.append('\n'); break;
            case 'r':
              vSb.append('\r'); break;
            case 't':
              vSb.append('\t'); break;
            case 'u':
              if ((vLen - vOffset) < 4) throw new ScException("Json string : invalid character code: \\u" + pSeq.subSequence(vOffset,vLen));
              try {
                vSb.append((char) HexaUtils.decodeHexa(pSeq.charAt(vOffset++),pSeq.charAt(vOffset++),pSeq.charAt(vOffset++),pSeq.charAt(vOffset++)));
              } catch (NumberFormatException nfx) {
                // All four charAt arguments were evaluated before decodeHexa threw, so vOffset - 4
                // is the start of the bad digits.
                throw new ScException("Json string : invalid character code: \\u" + pSeq.subSequence(vOffset-4,vOffset));
              }
              break;
            default:
              throw new ScException("Json string : unexpected character in string: '\\" + vC + "'");
          }
          break;
        default:
          vSb.append(vC);
      }
    }
    return vSb;
  }

  public JsonReader() {
  }

  public JsonReader(IJsonHandler pHandler) {
    fHandler = pHandler;
  }

  public int parseValue(CharSequence pJson) {
    return parseValue(pJson, 0);
  }

  /**
   * Returns the position after the value and any trailing whitespace; trailing content is not
   * rejected here, so a caller compares the result with the length, e.g. "[1] x" returns 4.
   */
  public int parseValue(CharSequence pJson, int pStart) {
    if (pJson == null)
      throw new ScException("Input string may not be null");

    fJsonStart = pStart;
    fPos = pStart;
    fLength = pJson.length();
    fSrc = pJson;
    readValue();
    consumeWhitespace();
    return fPos;
  }

  @Override
  public JsonReader setJsonHandler(IJsonHandler pHandler) {
    this.fHandler = pHandler;
    return this;
  }

  @Override
  public IJsonHandler getJsonHandler() {
    return fHandler;
  }

  public CharSequence getSource() {
    // Returns the input unchanged when parsing began at 0, otherwise the text from fJsonStart to
    // the end of the input, not only to the end of the value.
    if (fJsonStart == 0 && fLength == fSrc.length()) return fSrc;
    return fSrc.subSequence(fJsonStart, fLength);
  }

  protected void readValue() {
    consumeWhitespace();
    if (fPos < fLength) {
      // The first character is consumed here, so each reader starts just after it; readNumber
      // receives it as an argument.
      char vC = fSrc.charAt(fPos++);
      switch (vC) {
        case '"':
          readString();
          break;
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
        case '-':
          readNumber(vC);
          break;
        case '{':
          readObject();
          break;
        case '[':
          readArray();
          break;
        case 't':
          readTrue();
          break;
        case 'f':
          readFalse();
          break;
        case 'n':
          readNull();
          break;
        default:
          throw new ScException("Unexpected token: " + vC);
      }
    } else {
      throw new ScException("Empty JSON string");
    }
  }

  /**
   * Entered just after '{'; vNeedsComma is true after a complete member, so a comma is accepted
   * only after a member and a new key only at the start or after a comma.
   */
  protected void readObject() {
    fHandler.startObject();
    boolean vNeedsComma = false;

    consumeWhitespace();
    while (fPos < fLength) {
      char vCar = fSrc.charAt(fPos++);
      switch (vCar) {
        case '}':
          fHandler.endObject();
          return;
        case ',':
          if (vNeedsComma)
            vNeedsComma = false;
          else throw new ScException("Unexpected comma in object literal");
          break;
        case '"':
          if (vNeedsComma) throw new ScException("Missing comma in object literal");
          // The key is handed over before readValue runs, since a nested string or number can
          // overwrite the shared Frag or fBuf.
          fHandler.setKey(extractStr());
          consume(':');
          readValue();
          vNeedsComma = true;
          break;
        default:
          throw new ScException("Unexpected token in object literal");
      }
      consumeWhitespace();
    }
    throw new ScException("Unterminated object literal");
  }

  protected void readArray() {
    fHandler.startArray();
    boolean vNeedsComma = false;

    consumeWhitespace();
    while(fPos < fLength) {
      // Peeks without consuming, because the default branch leaves the character for readValue to
      // consume itself.
      char vCar = fSrc.charAt(fPos);
      switch (vCar) {
        case ']':
          fPos++;
          fHandler.endArray();
          return;
        case ',':
          if (vNeedsComma) {
            vNeedsComma = false;
            fPos++;
          } else {
            throw new ScException("Unexpected comma in array literal");
          }
          break;
        default:
          if (vNeedsComma)
            throw new ScException("Missing comma in array literal");
          readValue();
          vNeedsComma = true;
          break;
      }
      consumeWhitespace();
    }
    throw new ScException("Unterminated array literal");
  }

  protected void readString() {
    fHandler.setString(extractStr());
  }

  /**
   * Greedily collects digits, signs, dots and exponent letters and leaves validation to
   * Double.parseDouble, e.g. "1-2" is collected whole and then rejected.
   */
  protected void readNumber(char pFirst) {
    if (fBuf == null)
      fBuf = new StringBuilder(64);
    else
      fBuf.setLength(0);

    fBuf.append(pFirst);
    while (fPos < fLength) {
      final char vCar = fSrc.charAt(fPos);
      if (Character.isDigit(vCar) || vCar == '-' || vCar == '+' || vCar == '.' || vCar == 'e' || vCar == 'E') {
        fPos++;
        fBuf.append(vCar);
      } else
        break;
    }
    // On vérifie qu'il n'y a pas d'erreur
    // - 0123 n'est pas du JSON valide
    // - -- + .. etc. ne sont pas supporté par parseDouble
    String vNum = fBuf.toString();
    try {
      final int vNumLength = vNum.length();
      // Only the first digit is checked: "-012" is rejected as a leading zero, while "0.12" and
      // "10" pass.
      for (int i = 0; i < vNumLength; i++) {
        final char vC = vNum.charAt(i);
        if (Character.isDigit(vC)) {
          if (vC == '0' && (vNumLength > i + 1) && Character.isDigit(vNum.charAt(i + 1))) throw new ScException("Unsupported number format: " + vNum);
          break;
        }
      }
      // Every number is reported as a double, so integers above 2^53 lose precision.
      double vDval = Double.parseDouble(vNum);
      fHandler.setNumber(vDval);
    } catch (NumberFormatException e) {
      throw new ScException("Unsupported number format: " + vNum);
    }
  }

  protected void readTrue() {
    // 't' is already consumed; the length check keeps the three charAt calls in range.
    if ((fLength - fPos) >= 3 &&
        (fSrc.charAt(fPos) == 'r') &&
        (fSrc.charAt(fPos + 1) == 'u') &&
        (fSrc.charAt(fPos + 2) == 'e')) {
      fPos += 3;
      fHandler.setBoolean( true);
    } else {
      throw new ScException("Unexpected token: t");
    }
  }

  protected void readFalse() {
    // 'f' is already consumed; four more characters are required.
    if ((fLength - fPos) >= 4 &&
        (fSrc.charAt(fPos) == 'a') &&
        (fSrc.charAt(fPos + 1) == 'l') &&
        (fSrc.charAt(fPos + 2) == 's') &&
        (fSrc.charAt(fPos + 3) == 'e')) {
      fPos += 4;
      fHandler.setBoolean(false);
    } else {
      throw new ScException("Unexpected token: f");
    }
  }

  protected void readNull() {
    // 'n' is already consumed; three more characters are required.
    if ((fLength - fPos) >= 3 &&
        (fSrc.charAt(fPos) == 'u') &&
        (fSrc.charAt(fPos + 1) == 'l') &&
        (fSrc.charAt(fPos + 2) == 'l')) {
      fPos += 3;
      fHandler.setNull();
    } else {
      throw new ScException("Unexpected token: n");
    }
  }

  /**
   * Skips only space, newline, carriage return and tab, the four JSON whitespace characters.
   */
  protected void consumeWhitespace() {
    while (fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      switch (vCar) {
        case ' ':
        case '\n':
        case '\r':
        case '\t':
          fPos++;
          break;
        default:
          return;
      }
    }
  }

  /**
   * Skips whitespace, then requires exactly pToken and consumes it.
   */
  protected void consume(char pToken) {
    consumeWhitespace();
    if (fPos >= fLength)
      throw new ScException("Expected " + pToken + " but reached end of stream");

    char vCar = fSrc.charAt(fPos++);
    if (vCar != pToken) {
      throw new ScException("Expected " + pToken + " found " + vCar);
    }
  }

  /**
   * Entered with fPos just after the opening quote; leaves fPos just after the closing quote.
   * Unescaped strings come back as fFrag without copying, and the first backslash switches to
   * decoding into fBuf.
   */
  protected CharSequence extractStr() {
    int vStart = fPos;
    // Nothing after the opening quote means the closing quote is missing.
    if (fPos >= fLength)
      throw new ScException("Unterminated string literal");
    do {
      char vC = fSrc.charAt(fPos);
      if (vC <= 0x1F)
        throw new ScException("String contains control character");
      if (vC == '\\') {
        // String avec caractères d'échappement, on bascule dans un builder
        if (fBuf == null)
          fBuf = new StringBuilder(64);
        else
          fBuf.setLength(0);

        // Copies the text before the backslash; fPos still points at it so the inner loop decodes
        // it first.
        fBuf.append(fSrc, vStart, fPos);
        // Démarrage de l'échappement avec le backslash en cours
        while (fPos < fLength) {
          vC = fSrc.charAt(fPos++);
          if (vC <= 0x1F)
            throw new ScException("String contains control character");

          switch (vC) {
            case '\\':
              if (fPos >= fLength)
                throw new ScException("Unterminated string");
              vC = fSrc.charAt(fPos++);
              switch (vC) {
                case '"':
                  fBuf.append('"'); break;
                case '\'':
                  fBuf.append('\''); break;
                case '\\':
                  fBuf.append('\\'); break;
                case '/':
                  fBuf.append('/'); break;
                case 'b':
                  fBuf.append('\b'); break;
                case 'f':
                  fBuf.append('\f'); break;
                case 'n':
                  fBuf.append('\n'); break;
                case 'r':
                  fBuf.append('\r'); break;
                case 't':
                  fBuf.append('\t'); break;
                case 'u':
                  // Requires four hex digits plus at least one more character, since the closing
                  // quote must still follow.
                  if ((fLength - fPos) < 5) throw new ScException("Invalid character code: \\u" + fSrc.subSequence(fPos,fLength));
                  try {
                    fBuf.append((char) HexaUtils.decodeHexa(fSrc.charAt(fPos++),fSrc.charAt(fPos++),fSrc.charAt(fPos++),fSrc.charAt(fPos++)));
                  } catch (NumberFormatException nfx) {
                    // The four increments have already run, so fPos - 4 is the start of the bad
                    // digits.
                    throw new ScException("Invalid character code: " + fSrc.subSequence(fPos - 4,fPos));
                  }
                  break;
                default:
                  throw new ScException("Unexpected character in string: '\\" + vC + "'");
              }
              break;
            case '"':
              return fBuf;
            default:
              fBuf.append(vC);
              break;
          }
        }
        throw new ScException("Unterminated string literal");
      } else if (vC == '"') {
        // The fragment excludes both quotes, e.g. for "ab" with vStart 1 it covers [1, 3) and fPos
        // moves to 4.
        fFrag.setPos(vStart, fPos++);
        return fFrag;
      }
    } while (++fPos < fLength);
    throw new ScException("Unterminated string literal");
  }
}
