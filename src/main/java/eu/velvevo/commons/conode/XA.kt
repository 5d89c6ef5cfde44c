/*
 * Addresses a node in an ICoNode tree by a path from a root, where each Int is a child index and a
 * String names an attribute that ends the path. The helpers resolve such paths and compare them.
 * They also shift one address to follow the deletion or insertion of len items in a sequence. The
 * shift functions copy before changing anything and never mutate their inputs.
 */
package eu.velvevo.commons.conode

/** Sets the entry at the given depth; a negative offset counts from the end. */
fun MutableList<Any>.setAtDepth(offset: Int, v: Any): MutableList<Any> {
  // An offset of -1 sets the last entry.
  if(offset >= 0) {
    this[offset] = v
  }
  else {
    this[this.size + offset] = v
  }
  return this
}

class XA {
  companion object {
    /**
     * Resolves every step but the last, giving the node whose child, text offset or attribute the
     * last step addresses.
     */
    fun findNodeContainer(xa: MutableList<Any>, node: ICoNode) =
      XA.findNode(xa, node, xa.size - 1)

    fun findNode(xa: MutableList<Any>, node: ICoNode, beforeDepth: Int = xa.size): ICoNode? {
      var current: ICoNode = node
      for(i in 0 until beforeDepth) {
        val it = xa[i]
        // An attribute step returns that attribute at once, and later steps are ignored.
        if(it is String && current.type == ICoNode.ECoNodeType.element) {
          return current.getAtt(it)
        }
        current = current.childAt(it as Int) ?: return null
      }
      return current
    }

    fun last(xa: MutableList<Any>?): Any {
      // A null address yields 0.
      return xa?.last() ?: 0
    }

    fun newXa(): MutableList<Any> = mutableListOf()
    fun newXa(xa: MutableList<Any>): MutableList<Any> = mutableListOf<Any>().apply { addAll(xa) }
    fun makeXa(vararg part: Any): MutableList<Any> = arrayListOf(*part)

    fun isAttribute(xa: MutableList<Any>): Boolean {
      return xa.lastOrNull() is String
    }

    fun isInSameSeq(xa1: MutableList<Any>, xa2: MutableList<Any>): Boolean {
      if(xa1.size != xa2.size) return false
      val lastIdx = xa1.size - 1
      // Both must end in child indexes under the same parent: [1,2] and [1,5] match, but [1,2] and
      // [1,"a"] do not.
      if(lastIdx < 0 || xa1[lastIdx] is String || xa2[lastIdx] is String) return false
      for(i in 0 until lastIdx) {
        if(xa1[i] != xa2[i]) return false
      }
      return true
    }

    fun isAnc(xaSup: MutableList<Any>, xaSub: MutableList<Any>): Boolean {
      val s = xaSup.size
      // Only a strict prefix counts, so an address is not its own ancestor.
      if(s >= xaSub.size) return false
      for(i in 0 until s) {
        if(xaSup[i] != xaSub[i]) return false
      }
      return true
    }

    /** Moves an address to follow the deletion of len items starting at xaDelStart. */
    fun translateDelSeq(xaToMove: MutableList<Any>, xaDelStart: MutableList<Any>, len: Int): MutableList<Any> {
      // An address shorter than the deletion point, or under a different parent, is left as it is.
      if(xaToMove.size < xaDelStart.size) return xaToMove
      val s = xaDelStart.size - 1
      for(i in 0 until s) {
        if(xaDelStart[i] != xaToMove[i]) return xaToMove
      }
      val offsetToMove = xaToMove[s]
      val startDel = xaDelStart[s]
      if(startDel is String) {
        // Deleting an attribute moves an address into it onto the deleted attribute's address; the
        // names are compared by value.
        return if(startDel == offsetToMove) xaDelStart else xaToMove
      }
      if(offsetToMove is String) return xaToMove
      offsetToMove as Int
      startDel as Int
      // Deleting 2 at [2,3]: [2,1] stays, [2,4,1] collapses to [2,3] (the xaDelStart list object
      // itself), and [2,6] becomes [2,4].
      if(offsetToMove < startDel) {
        return xaToMove
      }
      else if(offsetToMove < startDel + len) {
        return xaDelStart
      }
      else {
        return newXa(xaToMove).setAtDepth(s, offsetToMove - len)
      }
    }

    /** Moves an address to follow the insertion of len items at xaInsert. */
    fun translateInsSeq(xaToMove: MutableList<Any>, xaInsert: MutableList<Any>, len: Int, biasBefore: Boolean = false): MutableList<Any> {
      if(xaToMove.size < xaInsert.size) return xaToMove
      val s = xaInsert.size - 1
      for(i in 0 until s) {
        if(xaInsert[i] != xaToMove[i]) return xaToMove
      }
      val offsetToMove = xaToMove[s]
      if(offsetToMove is String) return xaToMove
      val startIns = xaInsert[s]
      if(startIns is String) return xaToMove
      offsetToMove as Int
      startIns as Int
      // Inserting 3 at [1,2] moves [1,2,0] to [1,5,0], unless biasBefore keeps addresses at the
      // insertion point in place.
      if((if(biasBefore) offsetToMove <= startIns else offsetToMove < startIns)) {
        return xaToMove
      }
      else {
        return newXa(xaToMove).setAtDepth(s, offsetToMove + len)
      }
    }
  }
}
