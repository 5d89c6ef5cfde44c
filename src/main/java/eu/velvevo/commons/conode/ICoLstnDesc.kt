package eu.velvevo.commons.conode

/**
 * Listener for a [ICoNode] descendants modification
 */
interface ICoLstnDesc {

  fun descAdded(desc: ICoNode, previous: ICoNode?) {
  }

  fun descRemoved(desc: ICoNode, previous: ICoNode?, removedAnc: ICoNode? = null) {
  }

  fun descTextChanged(desc: ICoNode, old: String, new: String) {
  }

  fun descAttAdded(attr: ICoNode) {
  }

  fun descAttRemoved(attr: ICoNode, removedAnc: ICoNode? = null, previous: ICoNode? = null) {
  }

  /**
   * Name is spelled decs, so implementers must override that exact name.
   */
  fun decsAttChanged(attr: ICoNode, old: String, new: String) {
  }
}
