package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.xml.serializer.xerces.OutputFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XHTML output in which every element gets an explicit end tag (" ></x>" rather than "/>"), and
 * script/style content goes in CDATA.
 */
public class XHTMLPolyglotSerializer extends XHTMLSerializer {

  /**
   * Default constructor
   */
  public XHTMLPolyglotSerializer() {
    super();
  }

  /**
   * Constructor with a format parameter
   */
  public XHTMLPolyglotSerializer(OutputFormat format) {
    super(format);
  }

  /**
   * Constructor with a writer and a format parameter
   */
  public XHTMLPolyglotSerializer(Writer writer, OutputFormat format) {
    super(writer, format);
  }

  /**
   * Constructor with an output stream and a format parameter
   */
  public XHTMLPolyglotSerializer(OutputStream output, OutputFormat format) {
    super(output, format);
    setOutputByteStream(output);
  }

  @Override protected void enterInElement(String pNamespaceURI, String pLocalName, String pQName, String pHtmlName, boolean pPreserveSpace,
  String pDataOrigin) throws IOException {
    ElementState vNewState = enterElementState(pNamespaceURI, pLocalName, pQName, pPreserveSpace, pDataOrigin);
    // The a and td start tags are closed at once and marked non-empty, so they always get a
    // separate start and end tag.
    if(pHtmlName != null && (pHtmlName == "a" || pHtmlName == "td")) {
      vNewState.empty = false;
      _printer.printText('>');
    }

    if(pHtmlName != null && (pHtmlName == "script" || pHtmlName == "style")) {
      // Script and style content is wrapped in CDATA whose end marker is hidden in a JS comment.
      vNewState.doCData = true;
      vNewState.jsEscapeCData = true;
    }
  }

  @Override public void endElementIO(String namespaceURI, String localName, String rawName) throws IOException {
    _printer.unindent();
    ElementState vState = getElementState();
    String vHtmlName = getHtmlTagName(vState.namespaceURI, vState.localName, vState.rawName);
    // The start tag is still open ("<br class=x"), so " ></br>" closes it and adds the end tag in
    // one step.
    if(vState.empty) {
      _printer.printText(" ></");
      _printer.printText(vState.rawName);
      _printer.printText('>');
    } else {
      if(vState.inCData) {
        _printer.printText(vState.jsEscapeCData ? "/*]]>*/" : "]]>");
      }
      _printer.printText("</");
      _printer.printText(vState.rawName);
      _printer.printText('>');
    }
    vState = leaveElementState();
    // vState is now the parent's. afterElement asks for a line break before the next sibling; a
    // and td skip it so they stay inline.
    if(vHtmlName == null || (vHtmlName != "a" && vHtmlName != "td"))
      vState.afterElement = true;
    vState.empty = false;
    // The whole document has been written once the state is back at document level.
    if(isDocumentState())
      _printer.flush();
  }

  /**
   * Called to serialize a DOM element. Equivalent to calling {@link #startElement}, serializing the element's children, and finally calling
   * {@link #endElement}.
   * <p/>
   * Processes an element and all its children.
   *
   * @param elem The element to serialize
   */
  @Override protected void serializeElement(Element elem) throws IOException {
    Attr attr;
    String tagName;
    NamedNodeMap attrMap;
    int i;

    tagName = elem.getTagName();
    ElementState vState = getElementState();
    if(isDocumentState()) {
      // The first element opens the document.
      if(!_started)
        startDocument(tagName);
    } else {
      // If this element is not empty, we're no longer in
      // the situation of an empty element
      if(vState.empty)
        _printer.printText('>');
      // Indent this element on a new line if the first child
      // of an element or after an element
      if(_indenting && !vState.preserveSpace && (vState.empty || vState.afterElement))
        _printer.breakLine();
    }
    // Do not change the current element state yet.
    // This only happens in enterInElement().
    // We set whether or not to preserve spaces for this
    // element based on the element and xml:space value
    boolean vPreserveSpace = vState.preserveSpace;
    String vHtmlName = getHtmlTagName(elem.getNamespaceURI(), elem.getLocalName(), tagName);
    // Print element tag and attributes
    _printer.printText('<');
    _printer.printText(tagName);
    _printer.indent();

    String vDataOrigin = null;
    // For each attribute print it's name and value as one part,
    // separated with a space so the element can be broken on
    // multiple lines.
    attrMap = elem.getAttributes();
    if(attrMap != null) {
      for(i = 0; i < attrMap.getLength(); ++i) {
        attr = (Attr)attrMap.item(i);
        String vAttrName = attr.getName();
        String vAttrValue = attr.getValue();

        // Print only the specified attributes.
        if(attr.getSpecified()) {
          // The raw value is kept for the element state. If printDataOrigin returns null, the
          // attribute is dropped.
          if(vAttrName == "data-origin") {
            vDataOrigin = vAttrValue;
            vAttrValue = printDataOrigin(vAttrValue);
            if(vAttrValue == null)
              continue;
          }

          printAttribute(elem.getNamespaceURI(), tagName, vHtmlName, vAttrName, vAttrValue);
        }
      }
    }

    // xml:space preserve can override the default parent behavior
    if (vHtmlName != null && HTMLdtd.isPreserveSpace(vHtmlName)) vPreserveSpace = true;
    if (!vPreserveSpace) {
      final Node vPreserve = attrMap.getNamedItem("xml:space");
      if(vPreserve != null && vPreserve.getNodeValue().equals("preserve")) {
        vPreserveSpace = true;
      }
    }
    // If element is empty or a HTML element that can never have
    // children, we have no children and is always empty.
    if(!elem.hasChildNodes() && (vHtmlName == null || HTMLdtd.isEmptyTag(vHtmlName))) {
      _printer.unindent();
      _printer.printText(" ></");
      _printer.printText(tagName);
      _printer.printText(">");
      // vState is the parent's here, because no state was entered for this element.
      vState.afterElement = true;
      vState.empty = false;
      if(isDocumentState())
        _printer.flush();
    } else {
      enterInElement(elem.getNamespaceURI(), elem.getLocalName(), tagName, vHtmlName, vPreserveSpace, vDataOrigin);
      // Enumerate children and serialize each one. When done
      // print the closing tag.
      for(Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
        serializeNode(child);
      }
      // Null names are passed; endElementIO reads the names from the current element state.
      endElementIO(null, null, tagName);
    }
  }
}
