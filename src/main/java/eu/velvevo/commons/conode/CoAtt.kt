/*
 * Models one attribute held in a CoElt's attribute chain, which starts at firstAtt and follows
 * next. Its position and predecessor are found by walking that chain from the start. Changing its
 * text notifies listeners on the attribute itself, the parent's child listeners, and, when
 * ICoLstnDescEnabled is set, the descendant listeners of every ancestor above the parent. Each
 * path form is built by writing the parent's path first and then appending the attribute name.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType.attribute
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.IJsonSerializer
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

open class CoAtt(
    override val name: String,
    text: String,
    override var parent: CoElt,
    override val ns: String? = null
) : CoChild(parent) {

    override val type get() = attribute
    override var text = text

    /**
     * Walks the parent's attribute chain while keeping the node before the current one. It returns
     * null for the first attribute and also when this node is not in the chain.
     */
    override val previous: ICoNode?
        get() {
            var prev: ICoNode? = null
            var cur: ICoNode? = parent.firstAtt
            while (cur != null) {
                if (cur === this) {
                    return prev
                } else {
                    prev = cur
                    cur = cur.next
                }
            }
            return null
        }

    /**
     * Counts the attributes ahead of this one in the chain, so the third attribute gives 2. If
     * this node is not in the chain, the result is the chain length.
     */
    override val offset get(): Int {
        var o = 0
        var att: ICoNode? = parent.firstAtt
        while (att != null && att !== this) {
            o++
            att = att.next
        }
        return o
    }

    // After the last attribute, the walk goes on with the parent's children.
    override fun gotoNextUncleCoNode(): ICoNode? = next ?: parent.firstCh ?: parent.gotoNextUncleCoNode()

    override fun toXpath(bd: StringBuilder) {
        parent.toXpath(bd); bd.append('/').append('@').append(name)
    }

    /**
     * Writes only a key and value pair into the object that the caller has already opened for the
     * parent.
     */
    override fun toJml(json: IJsonSerial) {
        json.k(name).str(text)
    }

    override fun toJml(jml: MutableList<Any>) {
        throw Exception("Must not be called on Attribute")
    }

    override fun toDom(doc: Document, parent: Node) {
        // Casts the target to Element, so a target of any other DOM node type throws
        // ClassCastException.
        if (ns != null) (parent as Element).setAttributeNS(ns, name, text) else (parent as Element).setAttribute(name, text)
    }

    override fun toXaIn(json: IJsonSerializer) {
        parent.toXaIn(json); json.valString(name)
    }

    override fun toXa(xa: MutableList<Any>) {
        parent.toXa(xa); xa.add(name)
    }

    /**
     * Listeners receive the old value as an argument, and nothing is notified when the new text
     * equals the old.
     */
    override fun updateText(txt: String) {
        val old = text
        text = txt
        if (txt != old) {
            lstnsSelf?.forEach { it.textChanged(this, old) }
            parent.lstnsChild?.forEach { it.attChanged(this, old, txt) }
            if (ICoLstnDescEnabled) {
                // Starts at the grandparent, because the parent is already told through its
                // lstnsChild.
                var p: ICoNode? = parent.parent
                while (p != null) {
                    p.lstnsDesc?.forEach { it.descAttChanged(this, old, txt) }
                    p = p.parent
                }
            }
        }
    }

    override fun addNext(nextToAdd: ICoNode) {
        // Always throws, so a new attribute cannot be linked in through this method.
        throw Exception("Method not available here: $this")
    }

    override fun toString(): String = "@$name=$text"
}
