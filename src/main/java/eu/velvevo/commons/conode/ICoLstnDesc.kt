/*
 * Declares no-op descendant callbacks for add, remove, text and attribute changes;
 * CoText.updateText calls descTextChanged only while ICoLstnDescEnabled is true.
 */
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

  fun descAttChanged(attr: ICoNode, old: String, new: String) {
  }
}

/**
 * Global switch, off by default.
 */
var ICoLstnDescEnabled = false
