/*
 * Models an element with a name, an optional namespace, attributes linked from firstAtt and
 * children linked from firstCh, both lists grown by head insertion. gotoNextCoNode visits
 * attributes, then children, then moves on past this subtree. Adding a child or attribute notifies
 * its self listeners, this element's child listeners and, when ICoLstnDescEnabled, each ancestor's
 * descendant listeners. importFrom swaps in a DOM element's attributes before the inherited import
 * runs.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.IJsonSerial
import org.w3c.dom.Document
import org.w3c.dom.Element
import eu.velvevo.commons.conode.ICoNode.ECoNodeType
import org.w3c.dom.Node

/**
 * Objet élément
 */
open class CoElt : CoChild {

  final override val name: String
  final override val ns: String?
  override var firstCh: ICoNode? = null
  override var firstAtt: CoAtt? = null

  override val type: ICoNode.ECoNodeType
    get() = ECoNodeType.element

  constructor(name: String, parent: ICoNode, ns: String? = null) : super(parent) {
    this.name = name
    this.ns = ns
  }


  override fun gotoNextCoNode(): ICoNode? {
    return firstAtt ?: firstCh ?: gotoNextUncleCoNode()
  }

  override fun toXpath(bd: StringBuilder) {
    parent.toXpath(bd)
    // offset is 0-based but XPath positions are 1-based, so offset 2 gives /node()[3], appended to
    // the parent's path.
    bd.append("/node()[${offset + 1}]")
  }

  override fun toJml(json: IJsonSerial) {
    json.startObj()
    // The name goes under the empty key and each attribute under its own name; a child array
    // follows only if children exist, so a leaf is a lone object.
    json.k("").str(name)
    var att = firstAtt as ICoNode?
    while (att != null) {
      json.k(att.name).str(att.text)
      att = att.next
    }
    json.endObj()

    var ch = firstCh
    if (ch != null) {
      json.startArr()
      while (ch != null) {
        ch.toJml(json)
        ch = ch.next
      }
      json.endArr()
    }
  }

  override fun toJml(jml: MutableList<Any>) {
    val node = HashMap<String, String>()
    node[""] = name
    var att = firstAtt as ICoNode?
    while (att != null) {
      node[att.name] = att.text
      att = att.next
    }
    jml.add(node)
    var ch = firstCh
    if (ch != null) {
      val chList = ArrayList<Any>()
      jml.add(chList)
      while (ch != null) {
        ch.toJml(chList)
        ch = ch.next
      }
    }
  }

  override fun toDom(doc: Document, parent: Node) {
    val elt = if (ns != null) doc.createElementNS(ns, name) else doc.createElement(name)
    // The new element is attached to parent before its attributes and children are converted into
    // it.
    parent.appendChild(elt)

    var att = firstAtt as ICoNode?
    while (att != null) {
      att.toDom(doc, elt)
      att = att.next
    }
    var ch = firstCh
    while (ch != null) {
      ch.toDom(doc, elt)
      ch = ch.next
    }
  }

  override fun addChildAfter(child: ICoNode, after: ICoNode?): ICoNode {
    if (after == null) {
      (child as CoChild).next = firstCh
      firstCh = child
      child.lstnsSelf?.forEach { it.selfAdded(child, null) }
      lstnsChild?.forEach { it.childAdded(child, null) }
      if (ICoLstnDescEnabled) {
        // The walk starts at parent, so this element's own descendant listeners are not called
        // here.
        var p: ICoNode? = parent
        while (p != null) {
          p.lstnsDesc?.forEach { it.descAdded(child, null) }
          p = p.parent
        }
      }
    } else {
      (after as CoChild).addNext(child)
    }
    return child
  }

  override fun setAtt(name: String, text: String, ns: String?) {
    // Lookup is by name only; ns matters only when a new attribute is created.
    var att = getAtt(name) as CoAtt?
    if (att != null) {
      att.updateText(text)
    } else {
      appendAtt(factory.newAtt(name, text, this, ns))
    }
  }

  open fun appendAtt(att: CoAtt) {
    // Precondition: the attribute must already point at this element; the assert checks this only
    // when JVM assertions are enabled.
    assert(att.parent === this)
    att.next = firstAtt
    firstAtt = att
    att.lstnsSelf?.forEach { it.selfAdded(att, null) }
    lstnsChild?.forEach { it.attAdded(att) }
    if (ICoLstnDescEnabled) {
      var p: ICoNode? = parent
      while (p != null) {
        p.lstnsDesc?.forEach { it.descAttAdded(att) }
        p = p.parent
      }
    }
  }

  override fun importFrom(domParent: Node, preserveSpace: Boolean) {
    if (domParent.nodeType == Node.ELEMENT_NODE) {
      // Suppression des att
      while (firstAtt != null) firstAtt!!.remove()
      val attList = (domParent as Element).attributes
      if (attList.length > 0) {
        val fact = factory
        for (i in 0 until attList.length) {
          val att = attList.item(i)
          val attName = att.getNodeName()
          val attValue = att.getNodeValue()
          // Since appendAtt prepends, imported attributes end up in reverse of the DOM map's
          // order.
          appendAtt(fact.newAtt(attName, attValue, this, att.namespaceURI))
        }
      }
    }
    super.importFrom(domParent, preserveSpace)
  }

  override fun toString(): String {
    return "<$name>"
  }
}
