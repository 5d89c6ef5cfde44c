/*
 * Base class for nodes linked in a singly linked sibling chain under a parent. Because the only
 * link is next, finding an offset, a predecessor or a place to unlink means walking from the
 * parent's head reference. addNext splices a node in after this one, and remove unlinks this node.
 * Both then notify the node's own listeners, the parent's child listeners and, when
 * ICoLstnDescEnabled is set, the descendant listeners of each ancestor above the parent.
 * Attributes and ordinary children use different callbacks.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType.attribute

/**
 * This class implement the Composite design pattern but does not provide a layer
 * of indirection for siblings operations.
 * So siblings are linked-list and parent instances must have a first-children ref
 */
abstract class CoChild(override val parent: ICoNode) : ICoNode {
    /**
     * A null value marks the last node in the chain.
     */
    override var next: ICoNode? = null
    override val document: ICoDoc get() = parent.document
    /**
     * Counts the children ahead of this one from firstCh, so the second child gives 1.
     */
    override val offset get(): Int {
        var o = 0
        var c = parent.firstCh
        while (c != null && c !== this) {
            o++
            c = c.next
        }
        return o
    }

    override fun addNext(nextToAdd: ICoNode) {
        // The requirement for the same parent is checked only when JVM assertions are enabled.
        assert(nextToAdd.parent == parent)
        // Makes the link this → nextToAdd → old next, so the rest of the chain stays attached.
        val old = next
        next = nextToAdd
        (nextToAdd as CoChild).next = old
        // Listeners run only after the node is linked in, and they receive this node as the new
        // node's predecessor.
        nextToAdd.lstnsSelf?.forEach { it.selfAdded(nextToAdd, this) }
        parent.lstnsChild?.forEach { it.childAdded(nextToAdd, this) }
        if (ICoLstnDescEnabled) {
            var p: ICoNode? = parent.parent
            while (p != null) {
                p.lstnsDesc?.forEach { it.descAdded(nextToAdd, this) }
                p = p.parent
            }
        }
    }

    override fun remove() {
        // The predecessor must be read before any relinking. It is also the value handed to the
        // child listeners.
        val prev = previous
        // With a predecessor, this node is bypassed. Without one, this node is the head of either
        // the parent's child chain or its attribute chain, and that head moves to next.
        if (prev != null) (prev as CoChild).next = next
        else if (parent.firstCh === this) if (parent is CoElt) (parent as CoElt).firstCh = next else (parent as CoDoc).firstCh = next
        else if (parent.firstAtt === this) (parent as CoElt).firstAtt = next as CoAtt?
        if (type == attribute) {
            // Removing an attribute reports no predecessor and skips removeDesc.
            lstnsSelf?.forEach { it.selfRemoved(this, null) }
            parent.lstnsChild?.forEach { it.attRemoved(this, null) }
            if (ICoLstnDescEnabled) {
                var p: ICoNode? = parent.parent
                while (p != null) {
                    p.lstnsDesc?.forEach { it.descAttRemoved(this) }
                    p = p.parent
                }
            }
        } else {
            lstnsSelf?.forEach { it.selfRemoved(this, prev) }
            parent.lstnsChild?.forEach { it.childRemoved(this, prev) }
            if (ICoLstnDescEnabled) {
                var p: ICoNode? = parent.parent
                while (p != null) {
                    p.lstnsDesc?.forEach { it.descRemoved(this, prev) }
                    p = p.parent
                }
            }
            // Runs only after every listener has seen the removal, and receives the former
            // predecessor.
            removeDesc(this, prev)
        }
    }

    override fun lookupNsFor(prefix: String): String? = parent.lookupNsFor(prefix)
    /**
     * Appends a 1-based index when earlier siblings share the name. For example, an "item" with
     * two earlier "item" siblings gets "[3]", while the first "item" gets no index.
     */
    override fun toDebugPath(sb: StringBuilder) {
        super.toDebugPath(sb)
        var prev = parent.firstCh
        var count = 0
        while (prev != null && prev != this) {
            if (prev.name == name) count++
            prev = prev.next
        }
        if (count > 0) sb.append('[').append(count + 1).append(']')
    }
}
