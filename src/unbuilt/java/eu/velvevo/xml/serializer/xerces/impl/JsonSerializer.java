package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.xml.serializer.xerces.OutputFormat;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes SAX events in the js namespace as JSON text and hands every other element to the XHTML
 * path. Values go through two printers: _JsPrinter writes structure verbatim and _StrPrinter
 * writes escaped text.
 */
public class JsonSerializer extends JsSerializer {

  public static final String TAG_json = "json";

  /**
   * <p>Tells if a comma needs to be inserted between two sibling js values.
   * This is done lazily so the stream can end with a js value (typically a closing tag)
   * without inserting a last comma.</p>
   */
  protected boolean fNeedComma = false;

  /**
   * Public constructor.
   */
  public JsonSerializer() {
    // Output method "json" with indenting off.
    super(new OutputFormat("json",null,false));
  }

  public JsonSerializer(Writer pWriter){
    this();
    setOutputCharStream(pWriter);
  }

  protected JsonSerializer(OutputFormat pFormat) {
    super(pFormat);
    // Indenting is forced off whatever the given format says, so no line breaks or spaces are
    // added between JSON tokens.
    _format.setIndenting(false);
  }

  /**
   * Receive notification of the beginning of an element.
   *
   * @param pUri       The element namespace URI, or empty string.
   * @param pLocalName The element local name, or empty string.
   * @param pQName     The element raw name, or empty string.
   * @param pAtts      The element attributes.
   * @throws SAXException Any SAX exception, possibly wrapping another exception.
   * @see {@link #endElement(String, String, String)}
   */
  @Override
  @SuppressWarnings("unchecked") public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts)
  throws SAXException {
    try {
      if(pUri == "velvevo.eu:serializer:js:1.0") {
        // The returned state is the parent's. The state entered next belongs to the new element.
        ElementStateJs vParentState = closePrevious(false);
        enterElementState(pUri, pLocalName, pLocalName, vParentState.preserveSpace, null);
        ElementStateJs vOpenedState = getElementState();
        // An xml:space attribute on the element overrides the inherited setting. Only "preserve"
        // turns preservation on; any other value turns it off.
        String vPreserve = pAtts.getValue("xml:space");
        if(vPreserve != null) {
          vOpenedState.preserveSpace = vPreserve.equals("preserve");
        }
        switch(pLocalName) {
          case TAG_json:
            // The root object cannot be opened while a string is being written.
            if(vParentState.jsCtx == EJsCtx.str) throw new SAXException("js expression or script defined in a jsString context!");
            _JsPrinter.printText('{');
            _printer = _JsPrinter;
            vOpenedState.jsCtx = EJsCtx.js;
            break;
          case "o":
            // js-type can always enclose a js:o
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:o defined in a "+vParentState.jsCtx+
            " context!");
            // Writes the comma left pending by the previous sibling, then clears the flag so only
            // one comma is written per value.
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            vOpenedState.jsCtx = EJsCtx.js;
            // Keys are written only for members of an object (json or o). Inside an array no key
            // is written, and a missing k writes no key either.
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            _JsPrinter.printText('{');
            // Insert the js attributes
            for(int i = 0; i < pAtts.getLength(); i++) {
              String vAtt = pAtts.getLocalName(i);
              if(vAtt != "k"){
                if(fNeedComma) _JsPrinter.printText(',');
                printJsKey(vAtt);
                _JsPrinter.printText('"');
                // Assume a string, possibly null as this is an attribute
                _StrPrinter.printText(pAtts.getValue(i));
                _JsPrinter.printText('"');
                // The comma is left pending for the next attribute or child
                fNeedComma = true;
              }
            }
            break;
          case "a":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:a defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            vOpenedState.jsCtx = EJsCtx.js;
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            _JsPrinter.printText('[');
            break;
          case "s":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:s defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            _JsPrinter.printText('"');
            _printer = _StrPrinter;
            vOpenedState.jsCtx = EJsCtx.str;
            vOpenedState.textFormat = ETextFormat.text;
            break;
          // The number text is written through the string printer without quotes. endElement
          // restores _JsPrinter.
          case "n":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:s defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            // Numbers are printed through the string printer, without quotes
            _printer = _StrPrinter;
            vOpenedState.jsCtx = EJsCtx.str;
            vOpenedState.textFormat = ETextFormat.text;
            break;
          // A str context stops any js value from being nested inside null, true or false.
          case "null":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:s defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            // Important here we always print on the _JsPrinter
            _JsPrinter.printText("null");
            vOpenedState.jsCtx = EJsCtx.str;
            vOpenedState.textFormat = ETextFormat.text;
            break;
          case "true":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:s defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            _JsPrinter.printText("true");
            vOpenedState.jsCtx = EJsCtx.str;
            vOpenedState.textFormat = ETextFormat.text;
            break;
          case "false":
            if(vParentState.jsCtx != null && vParentState.jsCtx != EJsCtx.js) throw new SAXException("js:s defined in a "+vParentState.jsCtx+
            " context!");
            if(fNeedComma) {
              _JsPrinter.printText(',');
              fNeedComma = false;
            }
            if(vParentState.localName == TAG_json || vParentState.localName == "o"){
              printJsKey(pAtts.getValue("k"));
            }
            _JsPrinter.printText("false");
            vOpenedState.jsCtx = EJsCtx.str;
            vOpenedState.textFormat = ETextFormat.text;
            break;
          default:
            // Only the tags listed above are accepted in this namespace.
            throw new SAXException("Json tag unknown: "+pLocalName);
        }
      } else {
        startElementXhtml(pUri, pLocalName, pQName, pAtts);
      }
    } catch(IOException except) {
      throw new SAXException(except);
    }
  }

  /**
   * The end element callback.
   *
   * @param pUri       The element namespace URI, or empty string.
   * @param pLocalName The element local name, or empty string.
   * @param pQName     The element raw name, or empty string.
   * @throws SAXException Any SAX exception, possibly wrapping another exception.
   * @see {@link #startElement(String, String, String, Attributes)}
   */
  @Override public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    try {
      if(pUri == "velvevo.eu:serializer:js:1.0") {
        // Pops the closed element's state, so the state read next is the parent's.
        endElementIO(pQName);
        ElementStateJs vParentState = getElementState();
        switch(pLocalName) {
          // JS element
          case TAG_json:
            // The root closes without setting a pending comma, so nothing is appended after it.
            _JsPrinter.printText('}');
            break;
          case "o":
            _JsPrinter.printText('}');
            // The comma is only marked as pending when the parent is a js container. It is written
            // later, and only if another sibling value starts.
            if(vParentState.namespaceURI == "velvevo.eu:serializer:js:1.0"
            && (vParentState.localName == TAG_json || vParentState.localName == "o" || vParentState.localName == "a")){
              fNeedComma = true;
            }
            break;
          case "a":
            _JsPrinter.printText(']');
            if(vParentState.namespaceURI == "velvevo.eu:serializer:js:1.0"
            && (vParentState.localName == TAG_json || vParentState.localName == "o" || vParentState.localName == "a")){
              fNeedComma = true;
            }
            break;
          case "s":
            _JsPrinter.printText('"');
            if(vParentState.namespaceURI == "velvevo.eu:serializer:js:1.0"
            && (vParentState.localName == TAG_json || vParentState.localName == "o" || vParentState.localName == "a")){
              fNeedComma = true;
            }
            // Leaves string mode so that later structure is written unescaped.
            _printer = _JsPrinter;
            break;
          case "n":
            // Falls through on purpose: a number restores the printer and then shares the comma
            // logic of the literals.
            _printer = _JsPrinter;
          case "null":
          case "true":
          case "false":
            if(vParentState.namespaceURI == "velvevo.eu:serializer:js:1.0"
            && (vParentState.localName == TAG_json || vParentState.localName == "o" || vParentState.localName == "a")){
              fNeedComma = true;
            }
            break;
          default:
            // no close but there's nothing to do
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

  @Override protected void printJsKey(String pKey) throws IOException {
    // A null key writes nothing, and the value is then written without a key.
    if(pKey == null)return;
    // The quotes and the colon go through the js printer and the key text through the string
    // printer, so k="id" gives "id":.
    _JsPrinter.printText('"');
    // Assuming a string here: an attribute cannot be null
    _StrPrinter.printText(pKey);
    _JsPrinter.printText('"');
    _JsPrinter.printText(':');
  }

  /**
   * {@inheritDoc}
   *
   * Switches the string printer to JSON compatible escaping.
   */
  @Override protected void prepare() throws IOException {
    super.prepare();
    // Escaping must follow JSON rules, not JavaScript ones, before anything is written.
    _StrPrinter.setJsonCompat();
  }

}
