/*
 * Represents a text leaf in a CoNode tree and renders it as an XPath step, a JSON/JML value or a
 * DOM text node. updateText stores the new text and, only when it differs, notifies the node's own
 * self listeners, then the parent's child listeners. If the global ICoLstnDescEnabled flag is on,
 * it also notifies descendant listeners on each ancestor above the parent.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.IJsonSerial
import org.w3c.dom.Document
import eu.velvevo.commons.conode.ICoNode.ECoNodeType
import org.w3c.dom.Node

/**
 * A text node in a [ICoNode] Document.
 */
open class CoText(text: String, parent: ICoNode) : CoChild(parent) {
    override var text = text

    override val type: ECoNodeType
        get() = ECoNodeType.text

    override val name: String
        get() = "#text"

    override fun toXpath(bd: StringBuilder) {
        parent.toXpath(bd)
        // XPath positions are 1-based, so offset 0 becomes node()[1].
        bd.append("/node()[").append(offset + 1).append("]")
    }

    override fun toJml(json: IJsonSerial) {
        json.str(text)
    }

    override fun toJml(jml: MutableList<Any>) {
        jml.add(text)
    }

    override fun toDom(doc: Document, parent: Node) {
        parent.appendChild(doc.createTextNode(text))
    }

    override fun updateText(txt: String) {
        val old = this.text
        this.text = txt
        if (txt != old) {
            lstnsSelf?.forEach { it.textChanged(this, old) }
            parent.lstnsChild?.forEach { it.childTextChanged(this, old, txt) }
            if (ICoLstnDescEnabled) {
                var p = parent.parent
                while (p != null) {
                    p.lstnsDesc?.forEach { it.descTextChanged(this, old, txt) }
                    p = p.parent
                }
            }
        }
    }

    override fun toString(): String {
        return "#$text"
    }

}
