/*
 * Rewrites a DOM tree so that namespace declarations are carried by the root element under one
 * prefix per namespace, then writes it out, sorting attributes by name unless in nsOnly mode.
 * canonizeDoc resolves the root first, then the sub-elements in post-order, and finally prunes and
 * completes the root's declarations. resolveNs, getPrefixFromNs, getNsFromPrefix and addPrefixNs
 * share the fPrefixNs table of bindings, which only grows and keeps its entries and found flags
 * between calls on the same instance. canonizeString separately collapses whitespace runs in text
 * or attribute values.
 */
package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.serializer.IDOMSerializer;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.utils.QName;
import eu.velvevo.xml.utils.XMLChar;
import eu.velvevo.xml.xalan.stree.AttrImpl;
import eu.velvevo.xml.xalan.stree.DocumentImpl;
import eu.velvevo.xml.xalan.stree.ElementImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMCanonizer {
   /**
    * normal and indented write with XMLCanonizer, without or with line breaks; nsOnly writes with
    * the plain serializer, so only the namespace rewriting applies.
    */
   public static enum ECanonizerMode {
      normal, indented, nsOnly;
   }
   /**
    * Both formats drop characters that are invalid in XML instead of failing; the as-is format
    * also keeps whitespace, as set in the static block below.
    */
   protected static final OutputFormat XMLINDENT_OUTPUT = new OutputFormat("xml", null, true).setOnInvalidChar(OutputFormat.EOnInvalidChar.eatChar);
   protected static final OutputFormat XMLASIS_OUTPUT   = new OutputFormat("xml", null, false).setOnInvalidChar(OutputFormat.EOnInvalidChar.eatChar);
   static {
      XMLASIS_OUTPUT.setPreserveSpace(true);
   }

   /**
    * canonizeString returns the same String instance when nothing changes, so the reference check
    * skips setNodeValue on unchanged nodes.
    */
   public static void canonizeValue(Node pTextOrAtt, boolean pTrimStart, boolean pTrimEnd) {
      String vVal = canonizeString(pTextOrAtt.getNodeValue(), pTrimStart, pTrimEnd);
      if (vVal != pTextOrAtt.getNodeValue())
         pTextOrAtt.setNodeValue(vVal);
   }

   /**
    * Replaces each run of XML whitespace with one space, dropping it at the start or end when
    * asked. The builder stays null while the input is already canonical, so no copy is made; it is
    * created on the first change and seeded with the untouched text before it. Example: a, tab,
    * tab, b with no trimming copies "a", adds one space, skips the second tab and appends b,
    * giving "a b".
    */
   public static String canonizeString(String pVal, boolean pTrimStart, boolean pTrimEnd) {
      char vC;
      int vLen = pVal.length();
      // An empty value is returned as is, so the first charAt below always finds a character.
      if (vLen == 0)
         return pVal;
      int i = 0;
      StringBuilder vSb = null;
      // Leading spaces: dropped when trimming, otherwise collapsed into a single space
      leadingSpaces: if (pTrimStart) {
         vC = pVal.charAt(i++);
         if (XMLChar.isSpace(vC)) {
            vSb = new StringBuilder(vLen);
            do {
               if (i >= vLen)
                  break leadingSpaces;
               vC = pVal.charAt(i++);
            } while (XMLChar.isSpace(vC));
            vSb.append(vC);
         }
      } else {
         vC = pVal.charAt(i++);
         if (XMLChar.isSpace(vC)) {
            // A leading tab, newline or carriage return must become a space, so the builder starts
            // with a space and the rest of the run is skipped; a lone space followed by a
            // non-space needs no builder.
            if (vC != ' ') {
               vSb = new StringBuilder(vLen);
               vSb.append(' ');
               do {
                  if (i >= vLen)
                     break leadingSpaces;
                  vC = pVal.charAt(i++);
               } while (XMLChar.isSpace(vC));
               vSb.append(vC);
            } else if (i >= vLen || !XMLChar.isSpace(pVal.charAt(i++))) {
            } else {
               // Reached only after the test above consumed a second whitespace character, so the
               // run is rewritten as one space.
               vSb = new StringBuilder(vLen);
               vSb.append(' ');
               do {
                  if (i >= vLen)
                     break leadingSpaces;
                  vC = pVal.charAt(i++);
               } while (XMLChar.isSpace(vC));
               vSb.append(vC);
            }
         }
      }
      // Main pass: i always points past the last consumed character, and vSb, once created, holds
      // the canonical form of everything read so far.
      while (true) {
         if (i >= vLen)
            break;
         vC = pVal.charAt(i++);
         if (XMLChar.isSpace(vC)) {
            if (vC != ' ') {
               if (vSb == null) {
                  vSb = new StringBuilder(vLen);
                  // Copies the unchanged text before the whitespace character just read, whose
                  // index is i - 1.
                  vSb.append(pVal, 0, i - 1);
               }
               vSb.append(' ');
               while (i < vLen) {
                  vC = pVal.charAt(i++);
                  if (!XMLChar.isSpace(vC)) {
                     vSb.append(vC);
                     break;
                  }
               }
            } else if (i >= vLen) {
               // A single trailing space is kept; with no builder the original already ends with
               // it, and pTrimEnd may cut it below.
               if (vSb != null)
                  vSb.append(' ');
            } else {
               vC = pVal.charAt(i++);
               if (!XMLChar.isSpace(vC)) {
                  if (vSb != null) {
                     vSb.append(' ');
                     vSb.append(vC);
                  }
               } else {
                  if (vSb == null) {
                     vSb = new StringBuilder(vLen);
                     // Two characters were read for this run, so the copy stops at i - 2, before
                     // the first space.
                     vSb.append(pVal, 0, i - 2);
                  }
                  vSb.append(' ');
                  while (i < vLen) {
                     vC = pVal.charAt(i++);
                     if (!XMLChar.isSpace(vC)) {
                        vSb.append(vC);
                        break;
                     }
                  }

               }
            }
         } else if (vSb != null)
            vSb.append(vC);
      }
      if (pTrimEnd) {
         if (vSb == null) {
            // Without a builder the input had no tab-like whitespace and no double space, so at
            // most one trailing space exists and cutting the last character is enough.
            if (i > 0) {
               i--;
               if (pVal.charAt(i) == ' ')
                  return pVal.substring(0, i);
            }
         } else {
            int vLast = vSb.length() - 1;
            if (vLast >= 0 && vSb.charAt(vLast) == ' ')
               vSb.setLength(vLast);
         }
      } else if (vSb != null && vSb.length() == 0 && vLen > 0)
         vSb.append(' ');
      // When only whitespace was present and the start was trimmed but not the end, the empty
      // builder becomes one space: tab, tab with pTrimStart alone yields " ", while trimming both
      // ends yields "".
      return vSb != null ? vSb.toString() : pVal;
   }

   /**
    * One prefix-to-namespace binding; found marks bindings that a resolved node uses, and only
    * those are declared on the root afterwards. Predefined bindings start unfound.
    */
   protected static class NsDef {
      public String  prefix;
      public String  ns;
      public boolean found;

      public NsDef(String pPrefix, String pNs, boolean pFound) {
         prefix = pPrefix;
         ns = pNs;
         found = pFound;
      }
   }
   /**
    * Serializer for the normal and indented modes: it writes each element's attributes sorted by
    * name and closes childless elements with "/>".
    */
   protected static class XMLCanonizer extends XMLSerializer {
      public XMLCanonizer(boolean pIndentXml) {
         super(pIndentXml ? XMLINDENT_OUTPUT : XMLASIS_OUTPUT);
      }

      public XMLCanonizer(OutputStream pOutput, boolean pIndentXml) {
         super(pOutput, pIndentXml ? XMLINDENT_OUTPUT : XMLASIS_OUTPUT);
      }

      public XMLCanonizer(Writer pWriter, boolean pIndentXml) {
         super(pWriter, pIndentXml ? XMLINDENT_OUTPUT : XMLASIS_OUTPUT);
      }

      /**
       * Only DOM input is supported here; asking for a content handler fails with an IOException.
       */
      @Override
      public ISerializerHandler asContentHandler() throws IOException {
         throw new IOException("Not implemented");
      }

      @Override
      public IDOMSerializer asDOMSerializer() throws IOException {
         super.asDOMSerializer();
         autoDeclareNamespaces(false);
         return this;
      }

      @Override
      protected void serializeElement(final Element elem) throws IOException {
         Node child;
         final String tagName = elem.getTagName();
         String name;
         String value;
         ElementState state;
         boolean preserveSpace;
         state = getElementState();
         if (isDocumentState()) {
            if (!_started)
               startDocument(tagName);
         } else {
            // For any other element, if first in parent, then
            // close parent's opening tag and use the parent's
            // space preserving.
            if (state.empty)
               _printer.printText('>');
            // Must leave CData section first
            if (state.inCData) {
               _printer.printText(state.jsEscapeCData ? "/*]]>*/" : "]]>");
               state.inCData = false;
            }
            // Extra spacing/lines for readability,
            // except when root element is first.
            if (_indenting && !state.preserveSpace) {
               if (state.empty || state.afterElement || state.afterComment) {
                  _printer.breakLine();
               }
            }
         }
         // Do not change the space preserving flag
         // for this element (yet), only for its child
         // nodes.
         preserveSpace = state.preserveSpace;
         // Print the start tag of the element and all declared attributes
         _printer.printText('<');
         _printer.printText(tagName);
         _printer.indent();
         // For each attribute print it's name and value as one part,
         // separated with a space so the element can be broken on
         // multiple lines. Attributes are sorted by name.
         if (elem.hasAttributes()) {
            // Attributes can only be listed through ElementImpl.buildAttsArray; any other Element
            // implementation that has attributes raises ScException.
            if (elem instanceof ElementImpl) {
               AttrImpl[] vAtts = ((ElementImpl) elem).buildAttsArray();
               Arrays.sort(vAtts, ATTR_COMPARATOR);
               for (int i = 0; i < vAtts.length; i++) {
                  Attr vAttr = vAtts[i];
                  name = vAttr.getNodeName();
                  value = vAttr.getValue();
                  // A null value is written as an empty attribute; printAttrVal escapes the value.
                  if (value == null)
                     value = "";
                  _printer.printSpace();
                  _printer.printText(name);
                  _printer.printText('=');
                  _printer.printText('"');
                  printAttrVal(value);
                  _printer.printText('"');
                  // Flag xml:space attribute
                  if (name == "xml:space") {
                     // xml:space="preserve" turns space preservation on for the children; any
                     // other value falls back to the format's default.
                     if (value.equals("preserve"))
                        preserveSpace = true;
                     else
                        preserveSpace = _format.getPreserveSpace();
                  }
               }
            } else
               throw new ScException("not implemented");
         }
         if (elem.hasChildNodes()) {
            // The child state carries the preserveSpace computed from xml:space, so the children
            // are printed with it; endElementIO then closes the element.
            state = enterElementState(null, null, tagName, preserveSpace, null);
            child = elem.getFirstChild();
            while (child != null) {
               serializeNode(child);
               child = child.getNextSibling();
            }
            endElementIO(null, null, tagName);
         } else {
            _printer.unindent();
            // This element has no children so we complete
            // the opening tag of the element and return.
            // We do not require a separate end tag. The
            // closing tag is just />.
            _printer.printText("/>");
            // Indicate what type of space preservation is
            // applicable to the parent of this element.
            state.afterElement = true;
            state.afterComment = false;
            state.empty = false;
            // If this is the root element, flush the output.
            if (isDocumentState()) {
               _printer.flush();
            }
         }
      }

   }
   /**
    * Orders attributes by qualified name with String.compareTo, so UTF-16 code units decide and
    * prefixed names sort by their prefix: "a:z" comes before "b", and uppercase before lowercase.
    */
   protected static Comparator<Node> ATTR_COMPARATOR = new Comparator<Node>() {
      @Override
      public int compare(Node p1, Node p2) {
         return p1.getNodeName().compareTo(p2.getNodeName());
      }
   };
   protected ECanonizerMode          fMode;
   /**
    * Growable binding table; only the first fPrefixNsLength slots are in use, and the array grows
    * by six when full.
    */
   protected NsDef[]                 fPrefixNs       = new NsDef[6];
   protected int                     fPrefixNsLength;
   /**
    * When true, canonizeDoc removes root namespace declarations whose prefix has no entry in the
    * table.
    */
   protected boolean                 fRemoveUnusedNs = true;

   public DOMCanonizer(ECanonizerMode pMode) {
      fMode = pMode;
   }

   /**
    * Registers the bindings as unfound, so each is declared on the root only if some node uses its
    * namespace; call it before canonizeDoc so nodes in these namespaces take the given prefixes.
    * Returns this for chaining.
    */
   public DOMCanonizer setPredefinedPrefixes(Map<String, String> pPrefixNs) {
      for(Map.Entry<String, String> vEntry : pPrefixNs.entrySet())
         addPrefixNs(vEntry.getKey(), vEntry.getValue(), false);
      return this;
   }

   public boolean isRemoveUnusedNs() {
      return fRemoveUnusedNs;
   }

   public void setRemoveUnusedNs(boolean pRemoveUnusedNs) {
      fRemoveUnusedNs = pRemoveUnusedNs;
   }

   /**
    * Canonization, when requested, rewrites pDoc in place before it is written; nsOnly uses the
    * plain serializer with the as-is format, the other modes use XMLCanonizer, indented or not.
    */
   public void serializeDoc(Document pDoc, boolean pCanonize, OutputStream pOut) throws IOException {
      if (pCanonize)
         canonizeDoc(pDoc);
      if (fMode == ECanonizerMode.nsOnly) {
         XMLSerializer vSer = new XMLSerializer(pOut, XMLASIS_OUTPUT);
         vSer.asDOMSerializer().serialize(pDoc);
      } else {
         XMLCanonizer vSer = new XMLCanonizer(pOut, fMode == ECanonizerMode.indented);
         vSer.serialize(pDoc);
      }
   }

   /**
    * Same as the OutputStream variant, writing characters to pOut.
    */
   public void serializeDoc(Document pDoc, boolean pCanonize, Writer pOut) throws IOException {
      if (pCanonize)
         canonizeDoc(pDoc);
      if (fMode == ECanonizerMode.nsOnly) {
         XMLSerializer vSer = new XMLSerializer(pOut, XMLASIS_OUTPUT);
         vSer.asDOMSerializer().serialize(pDoc);
      } else {
         XMLCanonizer vSer = new XMLCanonizer(pOut, fMode == ECanonizerMode.indented);
         vSer.serialize(pDoc);
      }
   }

   /**
    * The document must be built from DocumentImpl and ElementImpl nodes, or the casts throw
    * ClassCastException. The root is resolved first, so its own prefixes claim their bindings
    * before any descendant.
    */
   public Document canonizeDoc(Document pDoc) {
      DocumentImpl vDoc = (DocumentImpl) pDoc;
      ElementImpl vRoot = (ElementImpl) vDoc.getDocumentElement();
      treatDocElementPre(vRoot);
      ElementImpl vElt = getFirstEltChild(vRoot);
      ElementImpl vCh;
      ElementImpl vNext;
      Node vParent;
      // Post-order traversal of the sub-elements of the root
      elements: while (vElt != null) {
         // Descend to the deepest first element child, so each element is treated only after all
         // of its descendants.
         for (vCh = getFirstEltChild(vElt); vCh != null; vCh = getFirstEltChild(vCh))
            vElt = vCh;
         // Sibling and parent are read before treatSubElement, since a true result detaches the
         // element. Example: root with A holding B and C treats B, then C, then A, and stops when
         // climbing back reaches the root.
         vNext = getNextEltSib(vElt);
         vParent = vElt.getParentNode();
         if (treatSubElement(vElt))
            vParent.removeChild(vElt);
         while (true) {
            if (vNext != null) {
               vElt = vNext;
               break;
            }
            if (vParent == vRoot)
               break elements;
            // No sibling left: climb to the parent, whose element children are all done, and treat
            // it.
            vElt = (ElementImpl) vParent;
            vNext = getNextEltSib(vElt);
            vParent = vElt.getParentNode();
            if (treatSubElement(vElt))
               vParent.removeChild(vElt);
         }
      }
      treatDocElementPost((ElementImpl) vDoc.getDocumentElement());
      return pDoc;
   }

   /**
    * Skips text, comments and other non-element children; returns null when there is no element
    * child.
    */
   protected ElementImpl getFirstEltChild(Node pFrom) {
      for (Node vCh = pFrom.getFirstChild(); vCh != null; vCh = vCh.getNextSibling())
         if (vCh.getNodeType() == Node.ELEMENT_NODE)
            return (ElementImpl) vCh;
      return null;
   }

   protected ElementImpl getNextEltSib(Node pFrom) {
      for (Node vCh = pFrom.getNextSibling(); vCh != null; vCh = vCh.getNextSibling())
         if (vCh.getNodeType() == Node.ELEMENT_NODE)
            return (ElementImpl) vCh;
      return null;
   }

   /**
    * The root's namespace declarations are left for treatDocElementPost; the root and its other
    * attributes claim their bindings first.
    */
   protected void treatDocElementPre(ElementImpl pRoot) {
      resolveNs(pRoot);
      for (AttrImpl vAtt = pRoot.getFirstAttr(); vAtt != null; vAtt = vAtt.getNextAttr())
         if (!QName.isXMLNSDecl(vAtt.getName()))
            resolveNs(vAtt);
   }

   /**
    * Resolves the element and its non-declaration attributes and strips their non-empty namespace
    * declarations, leaving the root to carry them. Returns false, so canonizeDoc keeps the
    * element.
    */
   protected boolean treatSubElement(ElementImpl pElt) {
      resolveNs(pElt);
      AttrImpl vAtt = pElt.getFirstAttr();
      while (vAtt != null) {
         // The next attribute is read before removal, since removal unlinks the chain. A reset of
         // the default namespace (xmlns="") stays, since no root declaration can stand for it.
         if (QName.isXMLNSDecl(vAtt.getName()) && vAtt.getValue().length() > 0) {
            AttrImpl vNextAtt = vAtt.getNextAttr();
            pElt.removeAttributeNode(vAtt);
            vAtt = vNextAtt;
         } else {
            resolveNs(vAtt);
            vAtt = vAtt.getNextAttr();
         }
      }
      return false;
   }

   /**
    * Runs after all sub-elements, when the table holds every binding used in the tree.
    */
   protected void treatDocElementPost(ElementImpl pRoot) {
      AttrImpl vAtt;
      if (fRemoveUnusedNs)
         for (vAtt = pRoot.getFirstAttr(); vAtt != null;) {
            AttrImpl vNextAtt = vAtt.getNextAttr();
            if (QName.isXMLNSDecl(vAtt.getName())) {
               // The default declaration has local name xmlns and maps to the empty prefix; other
               // declarations use their local name as prefix.
               if (getNsFromPrefix(vAtt.getLocalName() == "xmlns" ? "" : vAtt.getLocalName()) == null)
                  pRoot.removeAttributeNode(vAtt);
            }
            vAtt = vNextAtt;
         }
      for (int i = 0; i < fPrefixNsLength; i++) {
         NsDef vNsDef = fPrefixNs[i];
         // Only bindings actually used are declared; a root declaration of the same prefix for
         // another namespace takes the used one.
         if (vNsDef.found)
            if (vNsDef.prefix.length() == 0) {
               if (!vNsDef.ns.equals(pRoot.getAttribute("xmlns")))
                  pRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", vNsDef.ns);
            } else if (!vNsDef.ns.equals(pRoot.getAttributeNS("http://www.w3.org/2000/xmlns/", vNsDef.prefix)))
               pRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", ("xmlns:" + vNsDef.prefix).intern(), vNsDef.ns);
      }
   }

   /**
    * Gives the node's namespace a single prefix from the table. Null, XML and XMLNS namespaces are
    * left alone. A known namespace renames the node to its prefix. An unknown one keeps the node's
    * prefix unless that prefix is taken, then a number is appended: prefix a bound elsewhere gives
    * a1, then a2; an unprefixed node gives x1. The new binding is recorded as found.
    */
   protected void resolveNs(Node pNode) {
      String vNs = pNode.getNamespaceURI();
      if (vNs == null || vNs == "http://www.w3.org/XML/1998/namespace" || vNs == "http://www.w3.org/2000/xmlns/")
         return;
      String vPrefix = getPrefixFromNs(vNs);
      if (vPrefix != null) {
         if (!QName.isPrefixMatch(pNode.getNodeName(), vPrefix))
            pNode.setPrefix(vPrefix);
      } else {
         vPrefix = pNode.getPrefix();
         if (vPrefix == null)
            vPrefix = "";
         if (getNsFromPrefix(vPrefix) != null) {
            // A bare number is not a valid prefix, so the default prefix uses x as its base.
            if (vPrefix.length() == 0)
               vPrefix = "x";
            String vBase = vPrefix;
            int i = 1;
            while (true) {
               vPrefix = vBase + i;
               if (getNsFromPrefix(vPrefix) == null) {
                  pNode.setPrefix(vPrefix);
                  break;
               }
               i++;
            }
         }
         addPrefixNs(vPrefix, vNs, true);
      }
   }

   /**
    * Finding a namespace marks its binding as found, so it will be declared on the root. URIs are
    * compared by reference, so a match needs the same String instance as the stored one.
    */
   protected String getPrefixFromNs(String pNs) {
      for (int i = 0; i < fPrefixNsLength; i++) {
         NsDef vNsDef = fPrefixNs[i];
         if (vNsDef.ns == pNs) {
            if (!vNsDef.found)
               vNsDef.found = true;
            return vNsDef.prefix;
         }
      }
      return null;
   }

   protected String getNsFromPrefix(String pPrefix) {
      for (int i = 0; i < fPrefixNsLength; i++) {
         NsDef vNsDef = fPrefixNs[i];
         if (vNsDef.prefix.equals(pPrefix))
            return vNsDef.ns;
      }
      return null;
   }

   /**
    * Appends without checking for an existing prefix; getNsFromPrefix returns the earliest
    * matching entry.
    */
   protected void addPrefixNs(String pPrefix, String pNs, boolean pFound) {
      if (fPrefixNsLength == fPrefixNs.length) {
         NsDef[] vPrefixNs = new NsDef[fPrefixNsLength + 6];
         System.arraycopy(fPrefixNs, 0, vPrefixNs, 0, fPrefixNsLength);
         fPrefixNs = vPrefixNs;
      }
      fPrefixNs[fPrefixNsLength++] = new NsDef(pPrefix, pNs, pFound);
   }

}
