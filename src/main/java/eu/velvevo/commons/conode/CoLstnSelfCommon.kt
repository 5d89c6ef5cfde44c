/*
 * Funnels all three self-listener events (add, remove, text change) into one selfChanged callback
 * that subclasses implement.
 */
package eu.velvevo.commons.conode

abstract class CoLstnSelfCommon : ICoLstnSelf {
  abstract fun selfChanged(me: ICoNode)

  override fun selfAdded(me: ICoNode, previous: ICoNode?) {
    selfChanged(me)
  }

  override fun selfRemoved(me: ICoNode, previous: ICoNode?, removedAnc: ICoNode?) {
    selfChanged(me)
  }

  override fun textChanged(me: ICoNode, old: String) {
    selfChanged(me)
  }
}
