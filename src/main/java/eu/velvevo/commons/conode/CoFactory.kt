package eu.velvevo.commons.conode

import java.util.Collections

/**
 * Localement à un document, une CoFactory permet de déléguer la création des éléments composant l'arbre des CoNodes. Cela permet
 * à un doc de profiter de ré-implémentations par rapport aux éléments par défaut.
 * En particulier, un CoDoc utilise une CoFactory pour:
 * - créer les noeuds
 * - optimiser le stockage de strings (méthode internalize())
 *
 * Dans une CoFactory, on peut utiliser les membres protégés:
 * - dynStr: pour disposer d'un stockage de string local à se document
 */
open class CoFactory {

  open fun newElt(name: String, parent: ICoNode, ns: String? = null) = CoElt(name, parent, ns)

  open fun newAtt(name: String, text: String, elt: CoElt, ns: String? = null) = CoAtt(name, text, elt, ns)

  open fun newText(text: String, parent: ICoNode) = CoText(text, parent)

  open fun newComment(text: String, parent: ICoNode): CoText = CoComment(text, parent)

  /**
   * Synchronized map.
   */
  protected val dynStr = Collections.synchronizedMap(java.util.HashMap<String, String>())

  /**
   * Garantit à l'échelle du doc un stockage unique de tout contenu (ie string)
   */
  fun internalize(str: String): String {
    // A cached string is returned before interning, so repeated calls skip String.intern.
    dynStr[str]?.let { return it }
    val intern = str.intern()
    // The synchronized map makes each get and put atomic, but two threads may both miss and both
    // store the same interned value.
    dynStr[intern] = intern
    return intern
  }

}

/**
 * Shared default factory; its string map persists across every document that uses it.
 */
val defaultCoFactory = CoFactory()
