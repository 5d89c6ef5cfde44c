/*
 * Turns a SAX event stream into JavaScript source. Elements in the NS_js namespace open and close
 * JS constructs: blocks, object and array literals, calls, string and template literals, and
 * embedded expressions. Any other element is written as XHTML markup into whatever literal is open
 * at that point. A stack of ElementStateJs entries records, for each open element, whether its
 * content is raw code, a double-quoted string or a template literal, and whether its text gets
 * entity references. startElement swaps the shared _printer between the raw printer and two
 * escaping wrappers around it, and endElement swaps it back after writing the closing token;
 * prepare must run first, because it builds those printers.
 */
package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.serializer.XOutputFormat;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.utils.XMLChar;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JsSerializer extends TextSerializer {

  /**
   * Namespace that marks the JS-building elements. startElement, endElement and characters compare
   * it, and the tag and attribute names below, with ==, so a name only matches when the SAX source
   * passes the identical String instance, for example an interned string.
   */
  public static final String NS_js = "velvevo.eu:serializer:js:1.0";
  public static final String TAG_script = "script";
  public static final String TAG_noText = "noText";
  public static final String TAG_exp = "exp";
  public static final String TAG_block = "block";
  public static final String ATT_decl = "decl";
  public static final String TAG_s = "s";
  public static final String ATT_format = "format";
  public static final String TAG_o = "o";
  public static final String ATT_k = "k";
  public static final String TAG_a = "a";
  public static final String TAG_call = "call";
  public static final String ATT_f = "f";
  public static final String TAG_br = "br";
  public static final String TAG_tpl = "tpl";
  public static final String ATT_meth = "meth";
  public static final String TAG_att = "att";
  public static final String ATT_name = "name";

  
  /**
   * Escaping context of an element's content: js is raw code, str is the inside of a double-quoted
   * string, and tpl is the inside of a backtick template literal. The document-level entry holds
   * null, which the tag handlers accept wherever they accept js.
   */
  protected static enum EJsCtx {js, str, tpl};

  /**
   * text gives no entity references at all. xhtml, set by the format attribute or by the first
   * XHTML child element, maps the five basic markup characters to entity names.
   */
  public static enum ETextFormat {text, xhtml};  
  /**
   * Stack entry kept for each open element; newElementState creates every entry as this type, so
   * the cast in getElementState holds.
   */
  protected static class ElementStateJs extends ElementState {
    public EJsCtx jsCtx;
    public ETextFormat textFormat;
  }


  /**
   * Escapes text for a template literal: $, backslash and backtick get a backslash, and double
   * quotes become &quot; inside a js:att.
   */
  protected static class JsTplPrinter implements IXmlPrinter {
    protected IXmlPrinter fSub;
    public JsTplPrinter(IXmlPrinter pSub) {
      fSub = pSub;
    }
    /**
     * Sends each character through printText(char), which is virtual, so JsStrPrinter's escaping
     * also applies to sequences and arrays.
     */
    @Override
    public void printText(CharSequence pText) throws IOException {
      int s = pText.length();
      for(int i = 0; i < s; i++) {
        printText(pText.charAt(i));
      }
    }
    @Override
    public void printText(char[] chars, int start, int length) throws IOException {
      for(int i = start; i < start + length; i++) {
        printText(chars[i]);
      }
    }

    /**
     * True while the value of a js:att attribute is being written, so a double quote becomes
     * &quot; and cannot end the attribute. startElement and endElement switch it on and off, and
     * it is off inside ${...} placeholders.
     */
    public boolean _InAtt;
    
    @Override
    public void printText(char pCh) throws IOException {
      // Worked example: a${b}`c is written as a\${b}\`c, so the text can neither open a
      // placeholder nor end the literal.
      switch (pCh) {
        case '$':
          fSub.printText("\\$");
          break;
        case '\\':
          fSub.printText("\\\\");
          break;
        case '`':
          fSub.printText("\\`");
          break;
        case '"':
          if(_InAtt) {
            fSub.printText("&quot;");
          } else {
            fSub.printText(pCh);
          }
          break;
        default:
          fSub.printText(pCh);
      }
      
    }
    
    
    
    /**
     * The remaining methods pass layout and state calls to the wrapped printer unchanged.
     */
    @Override
    public IOException getException() {
      return fSub.getException();
    }
    @Override
    public void enterDTD() throws IOException {
      fSub.enterDTD();
    }
    @Override
    public String leaveDTD() throws IOException {
      return fSub.leaveDTD();
    }
    @Override
    public void printSpace() throws IOException {
      fSub.printSpace();
    }
    @Override
    public void breakLine() throws IOException {
      fSub.breakLine();
    }
    @Override
    public void breakLine(boolean pPreserveSpace) throws IOException {
      fSub.breakLine(pPreserveSpace);
    }
    @Override
    public void flushLine(boolean pPreserveSpace) throws IOException {
      fSub.flushLine(pPreserveSpace);
    }
    @Override
    public void flush() throws IOException {
      fSub.flush();
    }
    @Override
    public void indent() {
      fSub.indent();
    }
    @Override
    public void unindent() {
      fSub.unindent();
    }
    @Override
    public int getNextIndent() {
      return fSub.getNextIndent();
    }
    @Override
    public void setNextIndent(int pIndent) {
      fSub.setNextIndent(pIndent);
    }
    @Override
    public void setThisIndent(int pIndent) {
      fSub.setThisIndent(pIndent);
    }
    @Override
    public boolean isOutputUTF8() {
      return fSub.isOutputUTF8();
    }
  }
  
  /**
   * Escapes text for a double-quoted string literal. It reuses _InAtt so quotes inside an
   * attribute become &quot; and not \".
   */
  protected static class JsStrPrinter extends JsTplPrinter {
    /**
     * When true, single quotes pass through unescaped, since \' is not a JSON escape. Only
     * setJsonCompat sets it, and nothing here clears it.
     */
    protected boolean fForJson;
    public JsStrPrinter(IXmlPrinter pSub) {
      super(pSub);
    }
    @Override
    public void printText(char pCh) throws IOException {
      // Only characters that would end or break a double-quoted literal are escaped. A tab gives
      // \t and a newline gives \n, while $ and the backtick pass through as they are.
      switch (pCh) {
        case '\'':
          if(fForJson) {
            fSub.printText('\'');
          } else {
            fSub.printText("\\'");
          }
          break;
        case '\\':
          fSub.printText("\\\\");
          break;
        case '\n':
          fSub.printText("\\n");
          break;
        // A carriage return is dropped, so a CRLF line end yields a single \n escape.
        case '\r':
          break;
        case '\t':
          fSub.printText("\\t");
          break;
        case '"':
          if(_InAtt) {
            fSub.printText("&quot;");
          } else {
            fSub.printText("\\\"");
          }
          break;
        default:
          fSub.printText(pCh);
      }      
    }
    @Override
    public void breakLine() throws IOException {
      // A line break inside a string literal must stay on one line, so it is written as the escape
      // sequence \n, written as is.
      fSub.printText("\\n");
    }
    @Override
    public void breakLine(boolean pPreserveSpace) throws IOException {
      // pPreserveSpace is ignored; the output is the same \n escape that breakLine() writes.
      fSub.printText("\\n");
    }
    public void setJsonCompat() {
      fForJson = true;
    }
  }
  
  /**
   * Keys that are written bare: an ASCII identifier made of letters, digits and underscore that
   * does not start with a digit, or a non-negative integer without a leading zero. For example
   * name and 12 stay bare, while 012, $x and data-id are quoted.
   */
  protected static Pattern sJsKey = Pattern.compile("^(([a-zA-Z_][\\w]*)|([1-9][0-9]*|0))$");
  /**
   * Raw printer made by the superclass. The two fields below wrap it, so all three write to the
   * same output in call order.
   */
  protected IXmlPrinter _JsPrinter;
  protected JsStrPrinter _StrPrinter;
  protected JsTplPrinter _TplPrinter;

  protected ETextFormat _TextFormat;

  /**
   * Indenting is passed as false here, and the other constructor and setOutputFormat force it off
   * as well.
   */
  public JsSerializer() {
    super(new OutputFormat("js", null, false));
  }

  public JsSerializer(Writer pWriter) {
    this();
    setOutputCharStream(pWriter);
  }

  /**
   * Indenting is switched off on the given format object itself.
   */
  protected JsSerializer(OutputFormat pFormat) {
    super(pFormat);
    // On force le format
    _format.setIndenting(false);
  }

  /**
   * Sets the output format for this serializer.
   */
  @Override
  public void setOutputFormat(XOutputFormat format) {
    // On force le format
    format.setIndenting(false);
    // The caller's format object is changed before it is passed on, so its indenting stays off
    // after this call too.
    super.setOutputFormat(format);
  }

  @Override
  protected void prepare() throws IOException {
    super.prepare();
    // super.prepare sets up _printer. It is captured here as the raw printer, and both escaping
    // printers wrap that same instance, before any handler replaces _printer.
    _JsPrinter = _printer;
    _StrPrinter = new JsStrPrinter(_printer);
    _TplPrinter = new JsTplPrinter(_printer);
  }

  @Override
  protected ElementState newElementState() {
    return new ElementStateJs();
  }
  
  @Override
  protected ElementStateJs getElementState() {
    // The top of the stack sits at index _elementStateCount. Its jsCtx and textFormat stay null
    // unless a handler sets them.
    return (ElementStateJs)_elementStates[_elementStateCount];    
  }
  
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts)
      throws SAXException {
    try {
      // Elements in the js namespace become JS tokens; every other element goes to
      // startElementXhtml and is written as markup.
      if(pUri == NS_js) {
        // att ou balise js connue
        if(pLocalName == TAG_att) {
          ElementStateJs vParentState = getElementState();
          if(vParentState.jsCtx == EJsCtx.str || vParentState.jsCtx == EJsCtx.tpl) {
            enterElementState(pUri, pLocalName, pLocalName, vParentState.preserveSpace, null);
            ElementStateJs vOpenedState = getElementState();
            String vPreserve = pAtts.getValue("xml:space");
            if(vPreserve != null) {
              vOpenedState.preserveSpace = vPreserve.equals("preserve");
            }
            // The attribute inherits the literal's context and format, so its text passes through
            // the same escaping printer.
            vOpenedState.jsCtx = vParentState.jsCtx;
            vOpenedState.textFormat = vParentState.textFormat;
            String vName = pAtts.getValue(ATT_name);
            _printer.printSpace();
            _printer.printText(vName);
            // The value that follows goes through the current literal's printer, which is flagged
            // so that a double quote becomes &quot;.
            _printer.printText("=\"");
            ((JsTplPrinter)_printer)._InAtt = true;
          } else {
            throw new SAXException("js:tpl defined in a " + vParentState.jsCtx + " context!");
          }
        } else {
          // Every other js element first completes the output before it: a pending XHTML start tag
          // gets its >, and an open script/style CDATA section is closed.
          ElementStateJs vParentState = closePrevious(false);
          enterElementState(pUri, pLocalName, pLocalName, vParentState.preserveSpace, null);
          
          ElementStateJs vOpenedState = getElementState();
          String vPreserve = pAtts.getValue("xml:space");
          if(vPreserve != null) {
            vOpenedState.preserveSpace = vPreserve.equals("preserve");
          }
          switch(pLocalName) {
            case TAG_script :
            case TAG_noText :
            case TAG_exp :
              // Pas autorisé dans le context str
              if(vParentState.jsCtx == EJsCtx.tpl) {
                _TplPrinter._InAtt = false;
                _JsPrinter.printText("${");
              } else if(vParentState.jsCtx == EJsCtx.js) {
                // In code context only exp writes a key, taken from k. For example, k="x" inside
                // js:o gives x: before the expression text; script and noText write nothing when
                // they open.
                if(pLocalName == TAG_exp) {
                  printJsKey(pAtts.getValue(ATT_k));
                }
              } else if(vParentState.jsCtx == EJsCtx.str) {
                throw new SAXException("js expression or script defined in a jsString context!");
              }
              // The content of all three elements is raw code. In js:noText only child elements
              // produce output, because characters drops its text.
              _printer = _JsPrinter;
              vOpenedState.jsCtx = EJsCtx.js;
              break;
            case TAG_block :
              // Worked example: decl="function f()" gives a newline, then function f(){ and a
              // newline. endElement closes with } and a newline and, unlike the value elements,
              // adds no comma.
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                String vDecl = pAtts.getValue(ATT_decl);
                if(vDecl != null) {
                  _JsPrinter.printText('\n');
                  _JsPrinter.printText(vDecl);
                }
                _JsPrinter.printText("{\n");
                _printer = _JsPrinter;
                vOpenedState.jsCtx = EJsCtx.js;
              } else {
                throw new SAXException("js:block defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_s :
              // Writes the optional key and the opening quote raw, then hands text and child
              // markup to the string printer. For example, an XHTML <a href="x"> inside it comes
              // out as <a href=\"x\">, because its quotes pass through that printer.
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                printJsKey(pAtts.getValue(ATT_k));
                _JsPrinter.printText('"');
                // Print sub element:
                _printer = _StrPrinter;
                vOpenedState.jsCtx = EJsCtx.str;
                setFormat(vOpenedState, pAtts);
              } else {
                throw new SAXException("js:s defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_o :
              // Pas autorisé dans les context str ou tmpl
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                vOpenedState.jsCtx = EJsCtx.js;
                printJsKey(pAtts.getValue(ATT_k));
                _JsPrinter.printText('{');
                // Every attribute except k becomes a member with a quoted, string-escaped value
                // followed by a comma. For example, <js:o k="p" x="1" data-y="2"> writes
                // p:{x:"1","data-y":"2", before its children.
                for(int i = 0; i < pAtts.getLength(); i++) {
                  String vAtt = pAtts.getLocalName(i);
                  if(vAtt != ATT_k) {
                    printJsKey(vAtt);
                    _JsPrinter.printText('"');
                    _StrPrinter.printText(pAtts.getValue(i));
                    _JsPrinter.printText('"');
                    _JsPrinter.printText(',');
                  }
                }
              } else {
                throw new SAXException("js:o defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_a :
              // Pas autorisé dans les context str ou tmpl
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                vOpenedState.jsCtx = EJsCtx.js;
                printJsKey(pAtts.getValue(ATT_k));
                _JsPrinter.printText('[');
              } else {
                throw new SAXException("js:a defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_call :
              // Pas autorisé dans les context str ou tmpl
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                vOpenedState.jsCtx = EJsCtx.js;
                String vF = pAtts.getValue(ATT_f);
                if(vF != null) {
                  _JsPrinter.printText(vF);
                }
                _JsPrinter.printText('(');
              } else {
                throw new SAXException("js:params defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_tpl :
              // Pas autorisé dans les context str ou tmpl
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                // meth, if given, is written directly before the opening backtick, so it acts as
                // the literal's tag function.
                String vMeth = pAtts.getValue(ATT_meth);
                if(vMeth != null) {
                  _JsPrinter.printText(vMeth);
                }
                _JsPrinter.printText('`');
                // Print sub element:
                _printer = _TplPrinter;
                vOpenedState.jsCtx = EJsCtx.tpl;
                setFormat(vOpenedState, pAtts);
              } else {
                throw new SAXException("js:tpl defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            case TAG_br :
              // Pas autorisé dans les context str ou tmpl
              if(vParentState.jsCtx == null || vParentState.jsCtx == EJsCtx.js) {
                // Writes a raw newline; endElement writes nothing for this tag.
                _JsPrinter.printText('\n');
                vOpenedState.jsCtx = EJsCtx.js;
              } else {
                throw new SAXException("js:tpl defined in a " + vParentState.jsCtx + " context!");
              }
              break;
            default :
              throw new SAXException("Js tag unknown: " + pLocalName);
          }
        }
      } else {
        startElementXhtml(pUri, pLocalName, pQName, pAtts);
      }
    } catch(IOException except) {
      // Printer failures reach the SAX caller wrapped in a SAXException.
      throw new SAXException(except);
    }
  }

  protected void startElementXhtml(String pUri, String pLocalName, String pQName,
      Attributes pAtts) throws IOException {
    // Completes the parent's pending output first and takes its state, which this element then
    // inherits.
    ElementStateJs vParentState = closePrevious(false);

    // Once XHTML markup appears inside a text-format literal, the parent switches to xhtml for the
    // rest of its content, so later text there gets entity references.
    if(vParentState.textFormat == ETextFormat.text) {
      vParentState.textFormat = ETextFormat.xhtml;
    }
    
    boolean vPreserveSpace = vParentState.preserveSpace;
    
    // Only elements with no namespace or the XHTML namespace, matched by reference, get a name for
    // HTMLdtd lookups; all others get null.
    String vHtmlName = (pUri == null || pUri.length() == 0 || pUri == "http://www.w3.org/1999/xhtml")? pLocalName :  null;

    // Prints "<rawName""
    _printer.printText('<');
    _printer.printText(pQName);
    _printer.indent();

    if(pAtts != null) {
      for(int i = 0; i < pAtts.getLength(); i++) {

        String vAttrName = pAtts.getQName(i);
        String vAttrValue = pAtts.getValue(i);
        
        // Skips every attribute whose qualified name starts with xmlns, which covers both default
        // and prefixed namespace declarations.
        if(!vAttrName.startsWith("xmlns")) {
          _printer.printSpace();
          _printer.printText(vAttrName);
          _printer.printText('=');
          _printer.printText('"');
          if(vAttrValue != null) {
            printEscaped(vAttrValue);
          }
          _printer.printText('"');
        }
      }
    }

    // Preserve spaces: xml:space has the highest precedence, followed by
    // HTMLdtd.isPreserveSpace.
    String vAttPreserve = pAtts.getValue("xml:space");
    if(vAttPreserve != null) {
      vPreserveSpace = vAttPreserve.equals("preserve");
    } else if(!vPreserveSpace && vHtmlName != null && HTMLdtd.isPreserveSpace(vHtmlName)) {
      vPreserveSpace = true;
    }

    printNsAttributes();

    // The start tag is left open, without its >, until closePrevious sees content or
    // endElementXhtml closes it; this is also what lets a js:att child add attributes to it.
    ElementStateJs vOpenedState = (ElementStateJs) enterElementState(pUri, pLocalName, pQName, vPreserveSpace, null);
    vOpenedState.jsCtx = vParentState.jsCtx;
    vOpenedState.textFormat = vParentState.textFormat;

    // The content of script and style elements is wrapped in a commented CDATA section.
    if(vHtmlName != null && (vHtmlName == "script" || vHtmlName == "style")) {
      vOpenedState.doCData = true;
      vOpenedState.inCData = true;
      vOpenedState.empty = false;
      _printer.printText(">/*<![CDATA[*/");
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    try {
      if(pUri == NS_js) {
        // The state read after endElementIO is treated as the parent's. Its jsCtx decides which
        // printer is restored, and printTailExp checks it to decide whether a comma is needed.
        endElementIO(pQName);
        ElementStateJs vParentState = getElementState();
        
        switch(pLocalName) {
          case TAG_script :
          case TAG_noText :
          case TAG_exp :
            // Worked example: <js:tpl>Hi <js:exp>name</js:exp>!</js:tpl> gives `Hi ${name}!`. The
            // closing } is written raw, then the template printer takes over again, with _InAtt
            // back on if the placeholder sat inside a js:att value.
            if(vParentState.jsCtx == EJsCtx.tpl) {
              _JsPrinter.printText('}');
              _printer = _TplPrinter;
              if(vParentState.localName == TAG_att && vParentState.namespaceURI == NS_js) {
                _TplPrinter._InAtt = true;
              }
              break;
            } else {
              printTailExp(vParentState);
            }
            break;
          case TAG_block :
            _JsPrinter.printText('}');
            _JsPrinter.printText('\n');
            break;
          // The ends of string and template literals write the closing quote, add a comma where
          // needed and return to the raw printer.
          case TAG_s :
            _JsPrinter.printText('"');
            printTailExp(vParentState);
            _printer = _JsPrinter;
            break;
        case TAG_o :
          _JsPrinter.printText('}');
          printTailExp(vParentState);
          break;
        case TAG_a :
          _JsPrinter.printText(']');
          printTailExp(vParentState);
          break;
        // Worked example: <js:call f="f"><js:exp>a</js:exp><js:exp>b</js:exp></js:call> gives
        // f(a,b,).
        case TAG_call :
          _JsPrinter.printText(')');
          printTailExp(vParentState);
          break;
        case TAG_tpl :
          _JsPrinter.printText('`');
          printTailExp(vParentState);
          _printer = _JsPrinter;
          break;
        // The flag is turned off before the closing quote is written, so that quote is not itself
        // turned into &quot;.
        case TAG_att :
          ((JsTplPrinter)_printer)._InAtt = false;
          _printer.printText('"');
          break;
          default :
        }
        
        
        
      } else {
        try {
          endElementXhtml(pUri, pLocalName, pQName);
        } catch(IOException except) {
          throw new SAXException(except);
        }
      }
    } catch(IOException except) {
      throw new SAXException(except);
    }
  }


  /**
   * Separator for members, elements and arguments: a comma follows every value whose parent is
   * js:o, js:a or js:call, the last one included. For example, a js:a holding two js:s gives
   * ["x","y",].
   */
  protected void printTailExp(ElementStateJs pParentState) throws IOException {
    if(pParentState.namespaceURI == NS_js && (pParentState.localName == TAG_o || pParentState.localName == TAG_a || pParentState.localName == TAG_call)) {
        _JsPrinter.printText(',');
      }
  }
  
  /**
   * Called when an element has ended.
   */
  protected void endElementXhtml(String pUri, String pLocalName, String pQName) throws IOException {
    // empty is still true when no content arrived, which means the start tag still lacks its >.
    ElementState vState = getElementState();

    String vHtmlName = (pUri == null || pUri.length() == 0 || pUri == "http://www.w3.org/1999/xhtml")? pLocalName :  null;
    
    // Worked example: an empty <br> gives <br/>, and an empty non-HTML element also closes itself,
    // while an empty <div class="a"> gives <div class="a"></div>.
    if(vState.empty && (vHtmlName == null || HTMLdtd.isOnlyOpening(vHtmlName))) {
      // Printer really closes empty element
      _printer.printText("/>");
    } else {
      if(vState.inCData) {
        _printer.printText("/*]]>*/</");
      } else if(vState.empty) {
        _printer.printText("></");
      } else {
        _printer.printText("</");
      }
      _printer.printText(vState.rawName);
      _printer.printText('>');
    }
    leaveElementState();
    // Flushes the output once the root element is closed.
    if(isDocumentState()) {
      _printer.flush();
    }
  }


  /**
   * Receive notification of character data.
   * <p>
   * Text inside js:noText is dropped, as is whitespace-only text directly
   * inside js:o or js:a unless space is preserved.
   * </p>
   * 
   * @param chars The characters from the XML document.
   * @param start The start position in the array.
   * @param length The number of characters to read from the array.
   * @throws SAXException Any SAX exception, possibly wrapping another exception
   */
  @Override
  public void characters(char[] chars, int start, int length) throws SAXException {
    ElementStateJs vState = getElementState();
    if(vState.namespaceURI == NS_js) {
      if(vState.localName == TAG_noText) {
        return;
      }
      if(!vState.preserveSpace 
          && (vState.localName == TAG_o || vState.localName == TAG_a) 
          && XMLChar.isWhiteSpace(chars, start, length)) {
        return;
      }
    }
    try {
      // Writes the > of a pending XHTML start tag before the text; an open CDATA section stays
      // open for text.
      closePrevious(true);
      // The last flag is true in code context, in text format, or inside a script/style CDATA
      // section; charactersIO uses the same condition.
      printText(chars, start, length, true, vState.jsCtx == EJsCtx.js || vState.textFormat == ETextFormat.text || vState.inCData);
    } catch(IOException except) {
      throw new SAXException(except);
    }
  }
  
  @Override
  protected void charactersIO(CharSequence pText)throws IOException {
    // Uses the same output path as characters, but without the js:noText and whitespace filters.
    ElementStateJs vState = getElementState();
    closePrevious(true);
    printText(pText, true, vState.jsCtx == EJsCtx.js || vState.textFormat == ETextFormat.text || vState.inCData);
  }
  
  /**
   * Comments, processing instructions and CDATA boundaries produce no output. Text inside a CDATA
   * section still arrives through characters and is escaped like any other text.
   */
  @Override
  public void comment(CharSequence text) {
    // ignore
  }

  @Override
  public void comment(char[] chars, int start, int length) {
    // ignore
  }

  @Override
  public void processingInstructionIO(String target, String code) throws IOException {
    // ignore
  }   

  @Override
  public void startCDATA() {
    //Ignore
  }

  @Override
  public void endCDATA() {
    //Ignore
  }

  /**
   * Called before an element content is serialized. Starts the document if
   * needed, closes a pending CDATA section when an element follows, or
   * closes the start tag of an empty non-js element.
   */
  protected ElementStateJs closePrevious(boolean pNextIsText) throws IOException {
    // Returns the current state, which becomes the parent of whatever is written next.
    ElementStateJs vState = getElementState();
    if(isDocumentState()) {
      // At document level the first event starts the document.
      if(!_started) {
        // Printer will start preparing document
        startDocument(null);
      }
    } else {
      if(vState.inCData) {
        // Text keeps a script/style CDATA section open, while an element ends it.
        if(pNextIsText) {
        } else {
          _printer.printText("/*]]>*/");
          vState.inCData = false;
        }
      } else {
        // Next is text or a sub element
        if(vState.namespaceURI != NS_js && vState.rawName != null && vState.empty) {
          // Only non-js elements that have a raw name get the delayed >; js elements never have a
          // pending start tag.
          _printer.printText('>');
          vState.empty = false;
        }
      }
    }
    return vState;
  }
  
  @Override
  protected void serializeElement(Element pElem) throws IOException {
    throw new ScException("TODO");
  }

  
  protected void printJsKey(String pKey) throws IOException {
    // A null key writes nothing, which makes k optional. A key that is not an identifier or
    // integer is quoted and escaped by the string printer, so data-id gives "data-id":.
    if (pKey == null) {
      return;
    }
    if(sJsKey.matcher(pKey).matches()){
      _JsPrinter.printText(pKey);
      _JsPrinter.printText(':');
    } else {
      _JsPrinter.printText('"');
      _StrPrinter.printText(pKey);
      _JsPrinter.printText('"');
      _JsPrinter.printText(':');    
    }
  }
  
  protected void setFormat(ElementStateJs pStates, Attributes pAtts) {
    String vFormat = pAtts.getValue(ATT_format);
    if(vFormat != null) {
        // valueOf accepts exactly text or xhtml. Any other value throws an
        // IllegalArgumentException, which passes out of startElement unwrapped.
        pStates.textFormat = ETextFormat.valueOf(vFormat);
    } else {
        pStates.textFormat = ETextFormat.text;
    } 
  }
  
  /**
   * Returns the entity reference matching the character, or null.
   * Only basic XML character entities are returned, and none in text format.
   */
  @Override
  protected String getEntityRef(int ch) {
    // The choice follows the current element's state. For example, < in an xhtml-format literal
    // yields lt, while in a text-format literal it yields no entity.
    if(getElementState().textFormat == ETextFormat.text) {
      return null;
    }
    switch(ch) {
      case '<' :
        return "lt";
      case '>' :
        return "gt";
      case '"' :
        return "quot";
      case '\'' :
        return "apos";
      case '&' :
        return "amp";
    }
    return null;
  }

}
