/*
 * Walks a W3C DOM tree through firstChild, nextSibling, previousSibling and parentNode links
 * instead of NodeList. The Elt variants skip every non-element node. The inX helpers stop at the
 * first non-null callback result and return it, while the ofX helpers call back on every node
 * visited. Descendant walks go in document order and never leave the receiver's subtree.
 */
package eu.velvevo.commons.util.xml

import org.w3c.dom.Element
import org.w3c.dom.Node

public fun Element.getAttr(qName: String): String? = getAttribute(qName)

public fun Element.getAttrNs(ns: String, lName: String): String? = getAttributeNS(ns, lName)

public val Node.firstElt: Element?
  get() {
    var c = firstChild
    while (c != null) {
      if (c.nodeType == Node.ELEMENT_NODE) {
        return c as Element
      }
      c = c.nextSibling
    }
    return null
  }

public val Node.nextSiblingElt: Element?
  get() {
    var c = nextSibling
    while (c != null) {
      if (c.nodeType == Node.ELEMENT_NODE) {
        return c as Element
      }
      c = c.nextSibling
    }
    return null
  }

/**
 * Steps back over text, comments and other non-element nodes, and yields null when no element
 * precedes.
 */
public val Node.previousSiblingElt: Node?
  get() {
    var prev = previousSibling
    while (prev != null && prev.nodeType != Node.ELEMENT_NODE) {
      prev = prev.previousSibling
    }
    return prev
  }

/**
 * Climbs through ancestors until one has a following element sibling. In <a><b><x/></b><c/></a>, x
 * yields c, and the walk ends with null at the root.
 */
public val Node.nextUncleElt: Element?
  get() {
    var uncleElt: Element? = null
    val parentNode = this.parentNode
    if (parentNode != null) {
      uncleElt = parentNode.nextSiblingElt ?: parentNode.nextUncleElt
    }
    return uncleElt
  }

/**
 * First child element, else next sibling element, else the next element after an ancestor. This is
 * the element that follows in document order.
 */
public val Node.nextElt: Element?
  get() = this.firstElt ?: this.nextSiblingElt ?: this.nextUncleElt

/**
 * Counts preceding siblings of every type, giving the node's zero-based index in its parent's
 * child list.
 */
public val Node.offsetNode: Int
  get() {
    var pos = 0
    var prev = previousSibling
    while (prev != null) {
      prev = prev.previousSibling
      pos++
    }
    return pos
  }

/**
 * Zero-based index among element siblings only, so text between elements is not counted.
 */
public val Node.offsetElt: Int
  get() {
    var pos = 0
    var prev = this.previousSiblingElt
    while (prev != null) {
      prev = prev.previousSiblingElt
      pos++
    }
    return pos
  }

/**
 * Compares local names and namespaces by value and does not check node type, so text nodes match
 * other text nodes by their null names.
 */
public val Node.offsetSameName: Int
  get() {
    var pos = 0
    var prev = previousSibling
    while (prev != null) {
      if (this.localName == prev.localName && this.namespaceURI == prev.namespaceURI) pos++
      prev = prev.previousSibling
    }
    return pos
  }

/**
 * Matches nodeName, which includes any prefix, such as "ds:Signature". The overload below ignores
 * prefixes.
 */
public fun Node.firstElt(name: String): Element? {
  var c = firstChild
  while (c != null) {
    if (c is Element && c.nodeName == name) {
      return c
    }
    c = c.nextSibling
  }
  return null
}

public fun Node.firstElt(localName: String, ns: String): Element? {
  var c = firstChild
  while (c != null) {
    if (c is Element && c.localName == localName && c.namespaceURI == ns) {
      return c
    }
    c = c.nextSibling
  }
  return null
}

public fun Node.nextSiblingElt(name: String): Element? {
  var c = nextSibling
  while (c != null) {
    if (c is Element && c.nodeName == name) {
      return c
    }
    c = c.nextSibling
  }
  return null
}

public fun Node.nextSiblingElt(localName: String, ns: String): Element? {
  var c = nextSibling
  while (c != null) {
    if (c is Element && c.localName == localName && c.namespaceURI == ns) {
      return c
    }
    c = c.nextSibling
  }
  return null
}

/**
 * Returns the first non-null callback result, or null when every child yields null or there are no
 * children.
 */
public fun <T> Node.inChildren(cb: (Node) -> T?): T? {
  var c = this.firstChild
  while (c != null) {
    cb(c)?.let { return it }
    c = c.nextSibling
  }
  return null
}

public fun <T> Node.inChildrenElt(cb: (Element) -> T?): T? {
  var c = this.firstChild
  while (c != null) {
    if (c.nodeType == Node.ELEMENT_NODE) cb(c as Element)?.let { return it }
    c = c.nextSibling
  }
  return null
}

/**
 * nextSibling is read after the callback, so a callback that moves or removes the current child
 * changes where the loop continues.
 */
public fun Node.ofChildren(cb: (Node) -> Unit) {
  var c = this.firstChild
  while (c != null) {
    cb(c)
    c = c.nextSibling
  }
}

public fun Node.ofChildrenElt(cb: (Element) -> Unit) {
  var c = this.firstChild
  while (c != null) {
    if (c.nodeType == Node.ELEMENT_NODE) cb(c as Element)
    c = c.nextSibling
  }
}

/**
 * Non-recursive pre-order walk that goes to the first child, else the next sibling, else climbs
 * parents until one has a next sibling. Reaching the receiver or a null parent ends it. From r in
 * <r><a><b/></a><c/></r>, the order is a, b, c.
 */
public fun <T> Node.inDescendants(cb: (Node) -> T?): T? {
  var c: Node? = this.firstChild
  while (c != null && c !== this) {
    cb(c)?.let { return it }
    // Next dans descendant
    var next = c.firstChild ?: c.nextSibling
    while (next == null) {
      // Next sibling du parent s'il n'y a plus de suivant
      c = c?.parentNode
      if (c == null || c === this) return null
      next = c.nextSibling
    }
    c = next
  }
  return null
}

/**
 * Same walk as inDescendants, with the callback applied only to elements.
 */
public fun <T> Node.inDescendantsElt(cb: (Element) -> T?): T? {
  var c: Node? = this.firstChild
  while (c != null && c !== this) {
    if (c.nodeType == Node.ELEMENT_NODE) cb(c as Element)?.let { return it }
    var next = c.firstChild ?: c.nextSibling
    while (next == null) {
      c = c?.parentNode
      if (c == null || c === this) return null
      next = c.nextSibling
    }
    c = next
  }
  return null
}

public fun Node.ofDescendants(cb: (Node) -> Unit) {
  var c: Node? = this.firstChild
  while (c != null && c !== this) {
    cb(c)
    var next = c.firstChild ?: c.nextSibling
    while (next == null) {
      c = c?.parentNode
      if (c == null || c === this) return
      next = c.nextSibling
    }
    c = next
  }
}

public fun Node.ofDescendantsElt(cb: (Element) -> Unit) {
  var c: Node? = this.firstChild
  while (c != null && c !== this) {
    if (c.nodeType == Node.ELEMENT_NODE) cb(c as Element)
    var next = c.firstChild ?: c.nextSibling
    while (next == null) {
      c = c?.parentNode
      if (c == null || c === this) return
      next = c.nextSibling
    }
    c = next
  }
}
