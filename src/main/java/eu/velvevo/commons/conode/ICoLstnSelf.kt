package eu.velvevo.commons.conode

/**
 * This listener receives callbacks when a CoNode is added or removed, or when its text changes.<br></br>
 * Attached via [ICoNode.lstnsSelf].
 *
 */
interface ICoLstnSelf {
  /**
   * Called when selfNode added.<br></br>
   * @param me the added node.
   * @param previous the node before the added node, if any.
   */
  fun selfAdded(me: ICoNode, previous: ICoNode?) {
  }

  /**
   * Called when a selfNode is removed.<br></br>
   * @param me the removed node.
   * @param previous the node before the removed node, if any.
   * @param removedAnc if not null the removed ancestor branch
   */
  fun selfRemoved(me: ICoNode, previous: ICoNode?, removedAnc: ICoNode? = null) {
  }

  /**
   * Called when the text of me Node changed.<br></br>
   * @param me the node whose text changed
   * @param old text value
   */
  fun textChanged(me: ICoNode, old: String) {
  }
}
