package com.velvevo.s.fw.util.xml;

import eu.velvevo.commons.log.LogMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Permet d'extraire du XML au format texte à partir des évênements XML d'un parser SAX.<br /> 
 * si fRootIncluded==true, on comprend l'élément "racine" dans le résultat et on termine l'extraction que lorsqu'on a dépilé la racine.<br />
 * sinon on ne comprend pas la racine dans le résultat et on termine à partir du dépilement de la racine.<br />
 * En fin d'extraction, les handlers d'origine sont rétablis sur le XMLReader.
 */
public class HExtraitSaxHandlerToText implements ContentHandler, LexicalHandler {

  /**
   * Handler that was active on the reader before this one; it gets control back when the extract
   * ends.
   */
  protected ContentHandler fParent = null;
  protected LexicalHandler fLexParent = null;
  protected XMLReader fXMLReader = null;
  protected StringBuilder fStringBuilder = null;
  /**
   * Open-element count since the extract began. It goes to -1 only when the root is excluded,
   * because the root's start tag was read before this handler took over.
   */
  protected int fDepthTag = 0;
  /** Position d'écriture du builder juste après la dernière balise ouvrante, permet de détecter un élément vide dans endElement.*/
  protected int fOffsetLastElementInDonnee = 0;
  /** Liste des parties prefix/uri recues avant un startElement. */
  protected List fPrefixMappingList = null;
  /** La balise racine est-elle incluse dans l'extrait ? */
  protected boolean fRootIncluded = true;

  @Override
  public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    try {
      // Text is escaped like the attribute values, so the extract stays XML.
      HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
    } catch (IOException e) {
      // Impossible
    }
  }
  
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
  }
  
  @Override
  public void endCDATA() throws SAXException {
  }
  
  @Override
  public void endDocument() throws SAXException {
  }
  
  @Override
  public void endDTD() throws SAXException {
  }

  @Override
  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      // At depth 0 the element being closed is the excluded root, so no closing tag is written for
      // it.
      if (fDepthTag > 0) {
        // Rien n'a été écrit depuis la balise ouvrante : élément vide
        if (fOffsetLastElementInDonnee == fStringBuilder.length()) {
          // Guards setCharAt against an empty builder.
          if (fStringBuilder.length() > 0) {
            // Remplacement du '>' final par '/>'
            fStringBuilder.setCharAt(fStringBuilder.length() - 1, '/');
            fStringBuilder.append('>');
          }
        } else {
          fStringBuilder.append("</");
          fStringBuilder.append(pQName);
          fStringBuilder.append('>');
        }
      }
      fDepthTag--;
      // Ends the extract when the root closes: at depth 0 if it was written, at -1 if it was not.
      if (fDepthTag <= (fRootIncluded ? 0 : -1)) {
        // On a dépassé la dernière imbrication
        if (fParent != null) {
          // The parent handlers are put back before the end event is forwarded, so the parent
          // receives every later event itself.
          fXMLReader.setContentHandler(fParent);
          try {
            fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
          } catch (Exception e) {
            // Propriété lexical-handler non supportée
          }
          // The parent sees the closing event that ended the extract, in both modes.
          fParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
        // Reset even when there is no parent, so depth and pending prefixes start clean for the
        // next hSetXmlReader.
        xReset();
      }
    } catch (Exception e) {
      // Any failure, including one from the parent, is rethrown as a SAXException carrying the
      // cause's message.
      throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
    }
  }
  
  @Override
  public void endEntity(String name) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public final StringBuilder hGetStringBuilder() {
    return fStringBuilder;
  }

  public final XMLReader hGetXMLReader() {
    return fXMLReader;
  }

  public void hSetStringBuilder(StringBuilder pBuffer) {
    fStringBuilder = pBuffer;
  }

  public final void hSetXmlReader(XMLReader pReader, boolean pRootIncluded) {
    fXMLReader = pReader;
    // The current handler must be read before this one is installed, or the parent would be this
    // handler.
    fParent = pReader.getContentHandler();
    fXMLReader.setContentHandler(this);
    // Récup du handler lexical courant et remplacement
    try {
      // If the property is unsupported, fLexParent keeps its previous value and no lexical events
      // arrive.
      fLexParent = (LexicalHandler) pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
      pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    } catch (Exception e) {
      // Propriété lexical-handler non supportée
    }
    // Depth is reset before fRootIncluded is set; this call does not read that flag.
    xReset();
    fRootIncluded = pRootIncluded;
  }

  protected void xReset() {
    fDepthTag = 0;
    if (fPrefixMappingList != null) {
      fPrefixMappingList.clear();
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Ignorable whitespace is traced only and is never added to the extract.
    LogMgr.publishTrace("IgnoreWhiteSpace" + new String(ch, start, length));
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void startCDATA() throws SAXException {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
  }

  @Override
  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      fDepthTag++;
      fStringBuilder.append('<');
      fStringBuilder.append(pQName);
      // Prefixes declared since the last start tag become xmlns attributes of this tag, then are
      // dropped so they are not repeated on child tags.
      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0) {
        String[] vPrefix = null;
        for (int i = 0; i < fPrefixMappingList.size(); i++) {
          vPrefix = (String[])fPrefixMappingList.get(i);
          fStringBuilder.append(" xmlns");
          // Préfixe vide : déclaration de l'espace de noms par défaut
          if (vPrefix[0] != null && vPrefix[0].length() > 0) {
            fStringBuilder.append(':');
            fStringBuilder.append(vPrefix[0]);
          }
          fStringBuilder.append("=\"");
          fStringBuilder.append(vPrefix[1]);
          fStringBuilder.append('\"');
        }
        fPrefixMappingList.clear();
      }      
      for (int i = 0; i < pAttributes.getLength(); i++) {
        fStringBuilder.append(' ');
        fStringBuilder.append(pAttributes.getQName(i));
        fStringBuilder.append("=\"");
        HEncodingXml.hWriteAttributValue(fStringBuilder, pAttributes.getValue(i));
        fStringBuilder.append('\"');
      }
      fStringBuilder.append('>');
      // Marks the end of the start tag, which endElement uses to detect an empty element.
      fOffsetLastElementInDonnee = fStringBuilder.length();
    } catch (Exception e) {
      throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  @Override
  public void startEntity(String name) throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Created only on the first prefix mapping.
    if (fPrefixMappingList == null) {
      fPrefixMappingList = new ArrayList();
    }
    fPrefixMappingList.add(new String[]{prefix, uri});
  }
}
