package eu.velvevo.commons.conode

/**
 * Listener for a [ICoNode] children and attributes modification
 */
interface ICoLstnChild {
  /**
   * Called when a child added
   * @param child added
   * @param previous the node before the added child
   */
  fun childAdded(child: ICoNode, previous: ICoNode?) {
  }

  /**
   * Called when a child removed
   * @param child removed
   * @param previous the node before the removed child
   * @param removedAnc root of the removed branch
   */
  fun childRemoved(child: ICoNode, previous: ICoNode?, removedAnc: ICoNode? = null) {
  }

  /**
   * Called when a child text changed
   * @param node the text node that changed
   * @param old text value
   * @param new new text current value
   */
  fun childTextChanged(node: ICoNode, old: String, new: String) {
  }

  /**
   * Called when an attribute added to a node
   * @param attr the attribute added
   */
  fun attAdded(attr: ICoNode) {
  }

  /**
   * Called when an attribute removed from a node
   * @param attr the attribute removed
   * @param removedAnc root of the removed branch
   * @param previous previous sibling
   */
  fun attRemoved(attr: ICoNode, removedAnc: ICoNode? = null, previous: ICoNode? = null) {
  }

  /**
   * Modification of one of the attributes of the node.
   * @param attr the changed attribute
   * @param old previous value
   * @param new new value
   */
  fun attChanged(attr: ICoNode, old: String, new: String) {
  }

}
