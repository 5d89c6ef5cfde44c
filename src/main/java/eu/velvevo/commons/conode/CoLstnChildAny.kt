package eu.velvevo.commons.conode

/**
 * Écouteur simplifié: toute modification d'un enfant ou d'un attribut est ramenée à un appel
 * de onAnyChange. L'argument est le noeud modifié
 */
abstract class CoLstnChildAny : ICoLstnChild {

  override fun childAdded(child: ICoNode, previous: ICoNode?) {
    onAnyChildChange(child)
  }

  /**
   * Removal and addition both reduce to the changed node; previous and the removed ancestor are
   * dropped.
   */
  override fun childRemoved(child: ICoNode, previous: ICoNode?,removedAnc:ICoNode?) {
    onAnyChildChange(child)
  }

  override fun childTextChanged(node: ICoNode, old: String, new: String) {
    onAnyChildChange(node)
  }

  override fun attAdded(attr: ICoNode) {
    onAnyAttChange(attr)
  }

  override fun attRemoved(attr: ICoNode, removedAnc:ICoNode?,previous: ICoNode?) {
    onAnyAttChange(attr)
  }

  override fun attChanged(attr: ICoNode, old: String, new: String) {
    onAnyAttChange(attr)
  }

  /**
   * Default does nothing; subclasses override this to react to every child or attribute change.
   */
  open fun onAnyChange(child: ICoNode) {
  }

  /**
   * Appelé lors de tout ajout, suppression ou modification du texte d'un attribut
   * Si ce comportement ne vous convient pas, surchargez cette méthode!
   */
  open fun onAnyAttChange(att: ICoNode) {
    // Attribute changes pass the attribute node, not its owning element.
    onAnyChange(att)
  }

  /**
   * Appelé lors de tout ajout, suppression directe ou indirecte d'un noeud, ainsi que de toute modification de contenu
   * Si ce comportement ne vous convient pas, surchargez cette méthode!
   */
  open fun onAnyChildChange(child: ICoNode) {
    onAnyChange(child)
  }
}
