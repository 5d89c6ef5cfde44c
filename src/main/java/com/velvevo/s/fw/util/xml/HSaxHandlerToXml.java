/*
 * Rebuilds XML text from SAX events into a StringBuilder supplied by the caller. startElement
 * writes the opening tag with any pending namespace declarations and the attributes, characters
 * writes text, and endElement either closes the tag or turns it into an empty-element tag. A
 * builder must be set, through the constructor or hSetStringBuilder, before any event arrives.
 * CDATA sections are only kept when this object also receives the LexicalHandler events. Comments,
 * processing instructions and the DTD are dropped.
 */
package com.velvevo.s.fw.util.xml;

import eu.velvevo.commons.log.LogMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Permet d'obtenir de l'XML au format texte à partir des évênements XML d'un parser SAX.<br /> 
 */
public class HSaxHandlerToXml implements ContentHandler, LexicalHandler {

  /**
   * Shared with the caller: the handler only appends to it and never clears it.
   */
  protected StringBuilder fStringBuilder = null;
  /**
   * True between startCDATA and endCDATA, so characters copies the raw text instead of encoding
   * it.
   */
  protected boolean fInCdata = false;

  /** Position d'écriture du builder juste après la dernière balise ouvrante, permet de détecter un élément vide dans endElement.*/
  protected int fOffsetLastElementInDonnee = 0;
  /** Liste des parties prefix/uri recues avant un startElement. */
  protected List fPrefixMappingList = null;

  public HSaxHandlerToXml() {
  }

  /**
   * The handler appends to the builder it is given, so the caller reads the result from its own
   * builder.
   */
  public HSaxHandlerToXml(StringBuilder pBuffer) {
    fStringBuilder = pBuffer;
  }

  @Override
  public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Donnée entre balises
    if (fInCdata) {
      // Dans un CDATA, le texte est recopié tel quel
      fStringBuilder.append(pChar, pStart, pLength);
    } else {
      // Text outside CDATA goes through HEncodingXml.hWriteTextValue, the same helper family used
      // for attribute values.
      try {
        HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
      } catch (IOException e) {
        // Impossible
      }
    }
  }
  
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
  }
  
  @Override
  public void endCDATA() throws SAXException {
    fStringBuilder.append("]]>");
    fInCdata = false;
  }
  
  @Override
  public void endDocument() throws SAXException {
  }
  
  @Override
  public void endDTD() throws SAXException {
  }

  @Override
  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    // Example: after "<a>" the length and the offset are both 3; if no event writes anything, the
    // '>' becomes '/' and '>' is appended, giving "<a/>". If "x" was written, the lengths differ
    // and "</a>" is appended. A child's own end tag also changes the length, so its parent always
    // gets a closing tag.
    try {
      // Rien n'a été écrit depuis la balise ouvrante : élément vide
      if (fOffsetLastElementInDonnee == fStringBuilder.length()) {
        // Keeps setCharAt in range when endElement arrives on an empty builder, where both values
        // are still 0.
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
    } catch (Exception e) {
      // Any failure is rethrown as a SAXException carrying the element name and LogMgr's message
      // for the cause.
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

  public void hSetStringBuilder(StringBuilder pBuffer) {
    fStringBuilder = pBuffer;
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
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
    fStringBuilder.append("<![CDATA[");
    fInCdata = true;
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
      fStringBuilder.append('<');
      fStringBuilder.append(pQName);
      // Mappings reported before this element are written as xmlns attributes ahead of its
      // ordinary attributes.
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
        // Cleared so each declaration is written on one element only.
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
      // Recorded after the final '>', so endElement can tell whether anything followed the opening
      // tag.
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
    // Created on the first mapping, so a document without namespaces never allocates it.
    if (fPrefixMappingList == null) {
      fPrefixMappingList = new ArrayList();
    }
    fPrefixMappingList.add(new String[]{prefix, uri});
  }
}
