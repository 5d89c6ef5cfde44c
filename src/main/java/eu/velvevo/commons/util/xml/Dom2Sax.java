/*
 * Replays a DOM node tree as SAX events to the content handler set on this reader, which acts as
 * both the XMLReader and a Locator that reports no position. The content handler must be set
 * before any parse call. parse() wraps a non-document root in startDocument/endDocument, then
 * parse(Node) walks the tree recursively. For each element it announces the namespace mappings it
 * needs, emits startElement, recurses into the children, emits endElement and then closes the
 * mappings it opened. fNsPrefixes holds a URI stack per prefix and is shared across the whole
 * walk, so a mapping already in effect is not announced again.
 */
package eu.velvevo.commons.util.xml;

import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Loads an existing DOM tree into a SAX handler.
 * <p>
 * Very simple implementation, with few needs.
 */
public class Dom2Sax implements XMLReader, Locator {
  private static final String    EMPTYSTRING      = "";

  /** The DOM tree to serialize. */
  protected Node                fDom;

  protected ContentHandler      fContentHandler;
  /**
   * Null unless the content handler also implements LexicalHandler; used only for CDATA boundaries
   * and comments.
   */
  protected LexicalHandler      fLexicalHandler;
  /**
   * When set, text, CDATA and comments are passed as strings through this handler instead of as
   * char arrays.
   */
  protected ISerializerHandler  fSerializerHandler;

  /** Declared prefixes. First map key is prefix, then prefix associated uri is stored in a list. */
  protected Map<String, List<String>>  fNsPrefixes      = new HashMap<>();

  /** Reused attributes list. */
  protected SaxAttributes       fAttrs            = new SaxAttributes(6);

  /** Counter used to generate unique prefix. */
  protected int                 fPrefixIndex      = 0;

  public Dom2Sax(Node root) {
    fDom = root;
  }

  @Override
  public ContentHandler getContentHandler() {
    return fContentHandler;
  }

  @Override
  public void setContentHandler(ContentHandler pHandler) throws NullPointerException {
    fContentHandler = pHandler;
    // Both casts are recomputed from the same handler, so switching handlers drops capabilities
    // left over from the previous one.
    fSerializerHandler = pHandler instanceof ISerializerHandler ? (ISerializerHandler)pHandler : null;
    fLexicalHandler = pHandler instanceof LexicalHandler ? (LexicalHandler)pHandler : null;
  }

  /**
   * Pushes pUri and notifies the handler unless the top of the prefix's stack already holds the
   * same URI. The return value tells the caller whether to pop later. Example: xmlns:a="u" on a
   * parent and on its child gives [u] and true for the parent, then false for the child, so no
   * duplicate start/end events.
   */
  protected boolean startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    boolean vPushed = true;
    List<String> vUriStack = fNsPrefixes.get(pPrefix);
    if(vUriStack != null) {
      if(vUriStack.isEmpty()) {
        fContentHandler.startPrefixMapping(pPrefix, pUri);
        vUriStack.add(pUri);
      } else {
        String lastUri = vUriStack.get(vUriStack.size() - 1);
        if(!lastUri.equals(pUri)) {
          fContentHandler.startPrefixMapping(pPrefix, pUri);
          vUriStack.add(pUri);
        } else {
          vPushed = false;
        }
      }
    } else {
      fContentHandler.startPrefixMapping(pPrefix, pUri);
      fNsPrefixes.put(pPrefix, vUriStack = new ArrayList<>());
      vUriStack.add(pUri);
    }
    return vPushed;
  }

  /**
   * Only called for prefixes whose push returned true, so the stack has an entry to remove.
   */
  protected void endPrefixMapping(String pPrefix) throws SAXException {
    List<String> vUriStack = fNsPrefixes.get(pPrefix);
    if(vUriStack != null) {
      fContentHandler.endPrefixMapping(pPrefix);
      vUriStack.remove(vUriStack.size() - 1);
    }
  }

  /**
   * Nodes created without namespace support have a null local name. The fallback takes the text
   * after the last colon, e.g. "x:item" gives "item", while ":a" (colon at index 0) is kept whole.
   */
  protected static String getLocalName(Node node) {
    String vLocalName = node.getLocalName();
    if(vLocalName == null) {
      String vQName = node.getNodeName();
      int col = vQName.lastIndexOf(':');
      return col > 0 ? vQName.substring(col + 1) : vQName;
    } else {
      return vLocalName;
    }
  }

  @Override
  public void parse(InputSource pUnused) throws IOException, SAXException {
    // The input source is ignored; the DOM given to the constructor is always replayed.
    parse();
  }

  public void parse() throws IOException, SAXException {
    if(fDom != null) {
      // A document node emits its own startDocument/endDocument in parse(Node), so only other
      // roots are wrapped here, avoiding doubled events.
      boolean vIsIncomplete = fDom.getNodeType() != Node.DOCUMENT_NODE;
      if(vIsIncomplete) {
        fContentHandler.startDocument();
        parse(fDom);
        fContentHandler.endDocument();
      } else {
        parse(fDom);
      }
    }
  }

  public void parse(Node pNode) throws IOException, SAXException {
    if(pNode == null) {
      return;
    }
    switch(pNode.getNodeType()) {
    case Node.ELEMENT_NODE: {
      ArrayList<String> vPushedPrefixes = null;

      // The shared attribute list is filled again for each element, so once children start
      // parsing, this element's attributes are gone.
      fAttrs.reset();
      NamedNodeMap vMap = pNode.getAttributes();
      int vLength = vMap.getLength();
      for(int i = 0; i < vLength; i++) {
        Node vAttr = vMap.item(i);
        String vQNameAttr = vAttr.getNodeName();
        // First pass: explicit declarations are announced before any derived mapping. "xmlns"
        // yields prefix "" and "xmlns:p" yields "p". Declarations are not added to fAttrs.
        if(vQNameAttr.startsWith("xmlns")) {
          String vUriAttr = vAttr.getNodeValue();
          int vColon = vQNameAttr.lastIndexOf(':');
          String vPrefix = (vColon > 0 ? vQNameAttr.substring(vColon + 1) : EMPTYSTRING);
          if(startPrefixMapping(vPrefix, vUriAttr)) {
            if(vPushedPrefixes == null) {
              vPushedPrefixes = new ArrayList<>(4);
            }
            vPushedPrefixes.add(vPrefix);
          }
        }
      }
      for(int i = 0; i < vLength; i++) {
        Node vAttr = vMap.item(i);
        String vQNameAttr = vAttr.getNodeName();
        if(!vQNameAttr.startsWith("xmlns")) {
          String vUriAttr = vAttr.getNamespaceURI();
          if(vUriAttr != null) {
            int vColon = vQNameAttr.lastIndexOf(':');
            String vPrefix;
            if(vColon > 0) {
              vPrefix = vQNameAttr.substring(0, vColon);
            } else {
              // A namespaced attribute without a prefix gets a generated one, and its qualified
              // name is rewritten, e.g. "id" becomes "ns0:id".
              vPrefix = generatePrefix();
              vQNameAttr = vPrefix + ':' + vQNameAttr;
            }
            if(startPrefixMapping(vPrefix, vUriAttr)) {
              if(vPushedPrefixes == null) {
                vPushedPrefixes = new ArrayList<>(4);
              }
              vPushedPrefixes.add(vPrefix);
            }
          }
          // Attributes without a namespace get "" as URI, as SAX expects.
          fAttrs.add(vUriAttr != null ? vUriAttr : EMPTYSTRING, getLocalName(vAttr), vQNameAttr, vAttr.getNodeValue());
        }
      }

      String vQName = pNode.getNodeName();
      String vUri = pNode.getNamespaceURI();
      String vLocalName = getLocalName(pNode);
      // An element made without namespace (it has a local name) under a default namespace maps the
      // default prefix back to "", as xmlns="" does.
      if(vUri == null && pNode.getLocalName() != null) {
        List<String> vDefaultUris = fNsPrefixes.get(EMPTYSTRING);
        if(vDefaultUris != null && !vDefaultUris.isEmpty()) {
          vUri = EMPTYSTRING;
        }
      }

      // The element's prefix comes from its qualified name, or "" for the default. Example:
      // element "a" with no namespace under xmlns="u" now has URI "", the top of the "" stack is
      // "u", so startPrefixMapping("", "") is pushed for this element's scope only.
      if(vUri != null) {
        int vColon = vQName.lastIndexOf(':');
        String vPrefix = vColon > 0 ? vQName.substring(0, vColon) : EMPTYSTRING;
        if(startPrefixMapping(vPrefix, vUri)) {
          if(vPushedPrefixes == null) {
            vPushedPrefixes = new ArrayList<>(4);
          }
          vPushedPrefixes.add(vPrefix);
        }
      }
      // SAX passes "" for no namespace.
      if(vUri == null) {
        vUri = EMPTYSTRING;
      }

      // The same URI, local name and qualified name are reused for endElement so that the pair
      // matches.
      fContentHandler.startElement(vUri, vLocalName, vQName, fAttrs);
      for(Node vNext = pNode.getFirstChild(); vNext != null; vNext = vNext.getNextSibling()) {
        this.parse(vNext);
      }
      fContentHandler.endElement(vUri, vLocalName, vQName);

      // Mappings are ended in the order they were started, one pop per successful push.
      if(vPushedPrefixes != null) {
        int vPushedPrefixesCount = vPushedPrefixes.size();
        for(int i = 0; i < vPushedPrefixesCount; i++) {
          endPrefixMapping(vPushedPrefixes.get(i));
        }
      }
      break;
    } case Node.TEXT_NODE: {
      String vData = pNode.getNodeValue();
      // Without a serializer handler, the content handler receives the whole value as a single
      // char array.
      if(fSerializerHandler != null) {
        fSerializerHandler.characters(vData);
      } else {
        fContentHandler.characters(vData.toCharArray(), 0, vData.length());
      }
      break;
    } case Node.CDATA_SECTION_NODE: {
      String vCData = pNode.getNodeValue();

      // CDATA boundaries are only reported when a lexical handler exists; otherwise the content
      // arrives as plain characters.
      if(fLexicalHandler != null) {
        fLexicalHandler.startCDATA();
        if(fSerializerHandler != null) {
          fSerializerHandler.characters(vCData);
        } else {
          fContentHandler.characters(vCData.toCharArray(), 0, vCData.length());
        }
        fLexicalHandler.endCDATA();
      } else {
        if(fSerializerHandler != null) {
          fSerializerHandler.characters(vCData);
        } else {
          fContentHandler.characters(vCData.toCharArray(), 0, vCData.length());
        }
      }
      break;
    } case Node.PROCESSING_INSTRUCTION_NODE: {
      fContentHandler.processingInstruction(pNode.getNodeName(), pNode.getNodeValue());
      break;
    } case Node.COMMENT_NODE: {
      String vValue = pNode.getNodeValue();
      // ContentHandler has no comment event, so comments are dropped when neither of the other
      // handlers is present.
      if(fSerializerHandler != null) {
        fSerializerHandler.comment(vValue);
      } else if(fLexicalHandler != null) {
        fLexicalHandler.comment(vValue.toCharArray(), 0, vValue.length());
      }
      break;
    } case Node.DOCUMENT_NODE: {
      // The locator is only registered for document nodes.
      fContentHandler.setDocumentLocator(this);
      fContentHandler.startDocument();
      for(Node vNext = pNode.getFirstChild(); vNext != null; vNext = vNext.getNextSibling()) {
        this.parse(vNext);
      }
      fContentHandler.endDocument();
      break;
    } default: {
      // Other node types are ignored.
      break;
    }}
  }

  /**
   * Post-increment makes the first prefix "ns0". The counter is never reset, so repeated parses
   * keep numbering upward.
   */
  protected String generatePrefix() {
    return "ns" + fPrefixIndex++;
  }

  @Override
  public DTDHandler getDTDHandler() {
    return null;
  }

  @Override
  public ErrorHandler getErrorHandler() {
    return null;
  }

  @Override
  public boolean getFeature(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
    // No features are reported, and setFeature, setProperty and the handler setters below ignore
    // their input.
    return false;
  }

  @Override
  public void setFeature(String pName, boolean pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  @Override
  public void parse(String pSystemId) throws IOException, SAXException {
    throw new IOException("This method is not yet implemented.");
  }

  @Override
  public void setDTDHandler(DTDHandler pHandler) throws NullPointerException {
  }

  @Override
  public void setEntityResolver(EntityResolver pResolver) throws NullPointerException {
  }

  @Override
  public EntityResolver getEntityResolver() {
    return null;
  }

  @Override
  public void setErrorHandler(ErrorHandler pHandler) throws NullPointerException {
  }

  @Override
  public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  @Override
  public Object getProperty(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
    return null;
  }

  @Override
  public int getColumnNumber() {
    // This Locator reports no position: line and column are 0 and both identifiers are null.
    return 0;
  }

  @Override
  public int getLineNumber() {
    return 0;
  }

  @Override
  public String getPublicId() {
    return null;
  }

  @Override
  public String getSystemId() {
    return null;
  }

}
