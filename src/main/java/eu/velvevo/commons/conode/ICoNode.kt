/*
 * Models a document tree of document, element, text, comment and attribute nodes linked by parent,
 * first child, first attribute and next sibling, with attributes in their own sibling chain apart
 * from the children. Default members derive everything else from those links: the previous sibling
 * by rescanning the parent's children, document-order steps by climbing ancestors until one has a
 * next sibling, and paths by recursing to the root first so the root comes out first. Mutators
 * throw unless an implementation overrides them. removeDesc reports every removed descendant to
 * the listeners, and importFrom rebuilds the children from a DOM node through the factory
 * inherited from the ancestors.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.IJsonSerializer
import eu.velvevo.commons.syntax.json.JsonSerializer
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

interface ICoNode {

  val type: ECoNodeType

  val document: ICoDoc

  enum class ECoNodeType { document, element, text, comment, attribute }

  val name: String
  /**
   * Text before the first colon, or empty when there is none: "xs:element" gives "xs" and
   * "element" gives "". suffixName returns the whole name when there is no colon, and "a:b:c"
   * gives "b:c".
   */
  val prefixName: String
    get() = name.substringBefore(':', "")

  val suffixName: String
    get() = name.substringAfter(':')

  val ns: String?
    get() = null

  /**
   * Concatenates the text children and, recursively, the text under element children, skipping
   * comments; the pooled builder goes back to the pool through getStringAndFreeStringBuilder.
   */
  val text: String
    get() {
      val sb = PoolBuffers.popStringBuilder()
      appendTextChildrenTo(sb)
      return PoolBuffers.getStringAndFreeStringBuilder(sb)
    }

  val parent: ICoNode?
  val firstCh: ICoNode?
    get() = null

  val next: ICoNode?

  val previous: ICoNode?
    get() {
      // Scans the parent's child chain, so it needs a parent (!! throws on a root) and takes
      // linear time; it gives null for the first child or when this node is not in that chain.
      assert(type != ECoNodeType.attribute)
      var prev: ICoNode? = null
      var cur = parent!!.firstCh
      while (cur != null) {
        if (cur === this) return prev
        prev = cur
        cur = cur.next
      }
      return null
    }

  val firstAtt: ICoNode?
    get() = null

  val offset: Int

  /**
   * Noeud suivant dans l'ordre du document ; par défaut sans descendre dans les enfants.
   */
  fun gotoNextCoNode(): ICoNode? = gotoNextUncleCoNode()

  /**
   * Returns the node's own next sibling, else the next sibling of the nearest ancestor that has
   * one, else null at the end of the tree; for the last child of B, where B is followed by C, it
   * returns C.
   */
  fun gotoNextUncleCoNode(): ICoNode? {
    var p: ICoNode? = this
    while (p != null) {
      if (p.next != null) return p.next
      p = p.parent
    }
    return null
  }

  //
  // SER
  //
  /**
   * Serialise/convertit le Node/atribut en Path Xpathlike.
   */
  fun toXpath(bd: StringBuilder)

  fun toJml(json: IJsonSerial)
  fun toJml(jml: MutableList<Any>)

  fun toDom(doc: Document, parent: Node = doc)

  // **************************************
  // NOUVELLE SER
  fun toXa(xa: MutableList<Any>) {
    parent?.toXa(xa)
    xa.add(this.offset)
  }

  /**
   * Same order as toXa, written as bare JSON numbers; the caller opens and closes the array.
   */
  fun toXaIn(json: IJsonSerializer) {
    parent?.toXaIn(json)
    json.valNumber(offset)
  }

  /**
   * Serialise/convertit le Node/attribut en debug path
   */
  fun toDebugPath(sb: StringBuilder) {
    // The root's segment comes first, so an attribute id on element a under root doc gives
    // "/doc/a/@id".
    parent?.toDebugPath(sb)
    when (this.type) {
      ECoNodeType.attribute -> {
        sb.append('/').append('@').append(name)
      }
      else -> {
        sb.append('/').append(name)
      }

    }
  }

  val lstnsSelf: Collection<ICoLstnSelf>? get() = null

  val lstnsChild: Collection<ICoLstnChild>? get() = null

  val lstnsDesc: Collection<ICoLstnDesc>? get() = null

  // **************************************
  // USER FONCTIONS

  fun addChildAfter(child: ICoNode, after: ICoNode? = null): ICoNode = throw Exception("Method not available here: $this")

  fun addNext(nextToAdd: ICoNode): Unit = throw Exception("Method not available here: $this")

  fun remove(): Unit = throw Exception("Method not available here: $this")

  /**
   * Attributes are reported before children, and each child's subtree recursively after the child
   * itself; the descendant-listener walk starts at anc, not at this node, and is repeated for
   * every removed node.
   */
  fun removeDesc(anc: ICoNode, prevAnc: ICoNode?) {
    var att = firstAtt
    while (att != null) {
      att.lstnsSelf?.forEach { it.selfRemoved(att, prevAnc, anc) }
      lstnsChild?.forEach { it.attRemoved(att, anc, prevAnc) }
      if (ICoLstnDescEnabled) {
        var p: ICoNode? = anc
        while (p != null) {
          p.lstnsDesc?.forEach { it.descAttRemoved(att, anc, prevAnc) }
          p = p.parent
        }
      }
      att = att.next
    }
    var ch = firstCh
    while (ch != null) {
      // Self listeners come from the removed child, child listeners from this node as its direct
      // parent.
      ch.lstnsSelf?.forEach { it.selfRemoved(ch, prevAnc, anc) }
      lstnsChild?.forEach { it.childRemoved(ch, prevAnc, anc) }
      if (ICoLstnDescEnabled) {
        var p: ICoNode? = anc
        while (p != null) {
          p.lstnsDesc?.forEach { it.descRemoved(ch, prevAnc, anc) }
          p = p.parent
        }
      }
      ch.removeDesc(anc, prevAnc)
      ch = ch.next
    }
  }

  fun setAtt(name: String, text: String, ns: String? = null) {
    throw Exception("Method not available here: $this")
  }

  fun updateText(txt: String) {
    throw Exception("Method not available here: $this")
  }

  // **************************************
  // UTILS FCT
  val factory: CoFactory
    get() = parent?.factory ?: defaultCoFactory

  fun importFrom(domParent: Node, preserveSpace: Boolean = false) {
    // Relies on remove() unlinking firstCh; with the default remove() this throws whenever
    // children already exist.
    while (firstCh != null) {
      firstCh!!.remove()
    }
    // The clearing above still happens when the DOM node has no children.
    var domCh: Node? = domParent.firstChild ?: return
    val fact = factory
    var prev: ICoNode? = null
    while (domCh != null) {
      when (domCh.nodeType) {
        Node.ELEMENT_NODE -> {
          val newCh = fact.newElt(domCh.nodeName, this, domCh.namespaceURI)
          // prev holds the last added child, starting at null, so the children keep their DOM
          // order.
          prev = this.addChildAfter(newCh, prev)
          // An absent xml:space reads as the empty string and inherits the flag; "preserve" turns
          // it on and any other non-empty value, such as "default", turns it off.
          newCh.importFrom(domCh, (domCh as Element).getAttribute("xml:space")?.takeIf { it.isNotEmpty() }?.let { it == "preserve" } ?: preserveSpace)
        }
        // Whitespace-only text, empty text included, is dropped unless spaces are preserved; DOM
        // node types without a branch here are skipped.
        Node.TEXT_NODE -> if (preserveSpace || !WHITESPACES.matches(domCh.nodeValue)) prev = this.addChildAfter(fact.newText(domCh.nodeValue, this), prev)
        Node.COMMENT_NODE -> {
          prev = this.addChildAfter(fact.newComment(domCh.nodeValue, this), prev)
        }
      }
      domCh = domCh.nextSibling
    }
  }

  fun lookupNsFor(prefix: String): String?
}

private val WHITESPACES = "^[ \t\r\n]*$".toRegex()
/**
 * Depth-first, so the text comes out in document order.
 */
fun ICoNode.appendTextChildrenTo(sb: StringBuilder) {
  var ch = firstCh
  while (ch != null) {
    when (ch.type) {
      ICoNode.ECoNodeType.text -> sb.append(ch.text)
      ICoNode.ECoNodeType.element -> ch.appendTextChildrenTo(sb)
      else -> null
    }
    ch = ch.next
  }
}

val ICoNode.countChildren: Int
  get() {
    var c = 0
    var n = firstCh
    while (n != null) {
      c++
      n = n.next
    }
    return c
  }

/**
 * Zero-based: on children [a, b, c], offset 2 gives c and offset 3 gives null; a negative offset
 * runs no steps and returns firstCh.
 */
fun ICoNode.childAt(offset: Int): ICoNode? {
  var c = firstCh
  repeat(offset) { if (c == null) return null else c = c!!.next }
  return c
}

val ICoNode.firstChildElt: ICoNode?
  get() {
    var ch = firstCh
    while (ch != null && ch.type != ICoNode.ECoNodeType.element) {
      ch = ch.next
    }
    return ch
  }

val ICoNode.nextElt: ICoNode?
  get() {
    var ch = next
    while (ch != null && ch.type != ICoNode.ECoNodeType.element) {
      ch = ch.next
    }
    return ch
  }

/**
 * Compares names with ==, unlike firstChild(name) and next(name).
 */
fun ICoNode.getAtt(name: String): ICoNode? {
  var att = firstAtt
  while (att != null) {
    if (att.name == name) return att
    att = att.next
  }
  return null
}

fun ICoNode.getAtt(filter: (ICoNode) -> Boolean): ICoNode? {
  var att = firstAtt
  while (att != null) {
    if (filter(att)) return att
    att = att.next
  }
  return null
}

fun ICoNode.getChild(filter: (ICoNode) -> Boolean): ICoNode? {
  var ch = firstCh
  while (ch != null) {
    if (filter(ch)) return ch
    ch = ch.next
  }
  return null
}

fun ICoNode.forEachAtt(cb: (ICoNode) -> Unit) {
  var att = firstAtt
  while (att != null) {
    cb(att)
    att = att.next
  }
}

fun ICoNode.forEachAncestor(cb: (ICoNode) -> Unit) {
  var node = this.parent
  while (node != null) {
    cb(node)
    node = node.parent
  }
}

fun ICoNode.forEachChild(cb: (ICoNode) -> Unit) {
  var ch = firstCh
  while (ch != null) {
    cb(ch)
    ch = ch.next
  }
}

inline fun <reified A : ICoNode> ICoNode.firstAttIs(): A? {
  var att = firstAtt
  while (att != null) {
    if (att is A) return att
    att = att.next
  }
  return null
}

inline fun <reified C : ICoNode> ICoNode.ancestorOrSelfIs(): C? {
  var p: ICoNode? = this
  while (p != null) {
    if (p is C) return p
    p = p.parent
  }
  return null
}

inline fun <reified C : ICoNode> ICoNode.firstChildIs(): C? {
  var ch = firstCh
  while (ch != null) {
    if (ch is C) return ch
    ch = ch.next
  }
  return null
}

inline fun <reified C : ICoNode> ICoNode.nextIs(): C? {
  var n = next
  while (n != null) {
    if (n is C) return n
    n = n.next
  }
  return null
}

/**
 * Uses ===, so it matches only when the node's name is the same String instance as the argument.
 */
fun ICoNode.firstChild(name: String): ICoNode? {
  var ch = firstCh
  while (ch != null) {
    if (ch.name === name) return ch
    ch = ch.next
  }
  return null
}

fun ICoNode.next(name: String): ICoNode? {
  var n = next
  while (n != null) {
    if (n.name === name) return n
    n = n.next
  }
  return null
}

/**
 * Walks up, checking that each node is really chained under its parent, and stops at a document
 * node or at a node without a parent, so a detached root counts as connected.
 */
fun ICoNode.isConnected(): Boolean {
  var p = parent
  var c: ICoNode = this
  while (p != null && c.type != ICoNode.ECoNodeType.document) {
    if (!p.hasChildOrAtt(c)) return false
    c = p
    p = p.parent
  }
  return true
}

fun ICoNode.hasChildOrAtt(ch: ICoNode): Boolean {
  // An attribute is looked up in the attribute chain and any other node in the child chain.
  var c = if (ch.type == ICoNode.ECoNodeType.attribute) this.firstAtt else this.firstCh
  while (c != null) {
    if (c === ch) return true
    c = c.next
  }
  return false
}

/**
 * putIfAbsent keeps the first URI met for each prefix, and nodes whose ns is null add nothing.
 */
fun ICoNode.collectNs(nsMap: MutableMap<String, String>) {
  var n: ICoNode? = this
  // The walk leaves this subtree on the node that follows it.
  val end = gotoNextUncleCoNode()
  while (n != null && n !== end) {
    n.ns?.let { nsMap.putIfAbsent(n!!.prefixName, it) }
    n = n.gotoNextCoNode()
  }
}

fun ICoNode.toXpath(): String {
  val sb = PoolBuffers.popStringBuilder()
  this.toXpath(sb)
  return PoolBuffers.getStringAndFreeStringBuilder(sb)
}

// **************************************
//  ****NEW SERIALISATION
// **************************************
fun ICoNode.toXa(): List<Any> {
  val xa = mutableListOf<Any>()
  this.toXa(xa)
  return xa
}

/**
 * Wraps the root-to-node offsets in one JSON array.
 */
fun ICoNode.toXa(json: JsonSerializer) {
  json.startArray()
  this.toXaIn(json)
  json.endArray()
}

fun ICoNode.toDebugPath(): String {
  val sb = PoolBuffers.popStringBuilder()
  this.toDebugPath(sb)
  return PoolBuffers.getStringAndFreeStringBuilder(sb)
}
