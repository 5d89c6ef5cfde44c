/*
 * Acts as the root of a CoNode tree: it has no parent, siblings or offset, and keeps its children
 * as a chain running from firstCh through each child's next. Namespace prefixes resolve through a
 * map built once by initNsMap. JML, JSON and DOM output walk that chain in order, while the XA and
 * XPath forms add nothing. addChildAfter allows at most one element child and no text child.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.IJsonSerializer
import org.w3c.dom.Document
import eu.velvevo.commons.conode.ICoNode.ECoNodeType
import org.w3c.dom.Node

/**
 * Objet document
 */
open class CoDoc : ICoNode, ICoDoc  {

  override var firstCh: ICoNode? = null

  protected var nsMap:CoNsMap

  override val type: ICoNode.ECoNodeType
    get() = ECoNodeType.document

  override val name: String
    get() = "#document"

  override val document: ICoDoc
    get() = this

  override val parent: ICoNode?
    get() = null

  override val next : ICoNode?
    get() = null

  override val previous : ICoNode?
    get() = null

  override val offset: Int
    get() = 0

  constructor() {
    // Self listeners are told before nsMap is assigned, so a selfAdded handler cannot yet rely on
    // lookupNsFor.
    lstnsSelf?.forEach { it.selfAdded(this, null) }
    nsMap = initNsMap()
  }

  /**
   * return firstChild... CoDoc is a sort of doc fragment
   */
  override fun gotoNextCoNode(): ICoNode? {
    return firstCh
  }

  override fun toXaIn(json: IJsonSerializer) {
    // nothing to do
  }

  override fun toXa(xa: MutableList<Any>) {
    // nothing to do
  }

  override fun toXpath(bd: StringBuilder) {
    // nothing to do
  }

  /**
   * All children go into one JSON array, so a document with no children yields an empty array.
   */
  override fun toJml(json: IJsonSerial) {
    json.startArr()
    var ch = firstCh
    while (ch != null) {
      ch.toJml(json)
      ch = ch.next
    }
    json.endArr()
  }

  override fun toJml(jml: MutableList<Any>) {
    var ch = firstCh
    while (ch != null) {
      ch.toJml(jml)
      ch = ch.next
    }
  }

  override fun toDom(doc: Document, parent: Node) {
    var ch = firstCh
    while (ch != null) {
      ch.toDom(doc, parent)
      ch = ch.next
    }
  }

  override fun addChildAfter(child: ICoNode, after: ICoNode?): ICoNode {
    when (child.type) {
      ECoNodeType.element -> {
        // A further element throws once firstChildElt is non-null; types other than element and
        // text pass this check.
        if (firstChildElt != null) throw Exception("Root elt already set")
      }
      ECoNodeType.text -> throw Exception("Text not allowed as child Doc")
      else -> {}
    }
    // With no anchor, the child goes to the head of the chain and listeners fire here; with an
    // anchor, insertion and notice are left to its addNext.
    if (after == null) {
      (child as CoChild).next = firstCh
      firstCh = child
      child.lstnsSelf?.forEach { it.selfAdded(child, null) }
      lstnsChild?.forEach { it.childAdded(child, null) }
    } else {
      (after as CoChild).addNext(child)
    }
    return child
  }

  override fun remove() {
    lstnsSelf?.forEach { it.selfRemoved(this, null) }
    // Each child, its listeners and this document's listeners are told this document is the
    // removed ancestor; the chain from firstCh to the document is not cut here.
    removeDesc(this, null)
  }

  override fun lookupNsFor(prefix: String): String? {
    return nsMap[prefix]
  }

  protected open fun initNsMap():CoNsMap {
    return CoNsMap(false)
  }

}
