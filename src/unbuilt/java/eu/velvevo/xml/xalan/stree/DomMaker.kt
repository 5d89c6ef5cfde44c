package eu.velvevo.xml.xalan.stree

import org.w3c.dom.Node

inline fun Parent.elt(lName:String, qName: String, ns: String, cb: (ElementImpl) -> Unit) {
  val e = ElementImplWithNS(m_doc, ns, lName, qName)
  // The element is attached before [cb] runs, so the callback sees it already inside this parent.
  appendChild(e)
  cb(e)
}
/** Crée un élément qui sera placé avant l'élément [before] (ajouté en dernier si [before] est null) */
inline fun Parent.eltBefore(lName:String, qName: String, ns: String, before: Node?, cb: (ElementImpl) -> Unit) {
  val e = ElementImplWithNS(m_doc, ns, lName, qName)
  insertBefore(e, before)
  cb(e)
}
/**
 * Cherche un element lName/ns parmi les nœuds qui précèdent l'éventuel élément [before]. S'il n'est pas trouvé
 * alors il est ajouté avant cet élément.<br>
 * [before] - null indique d'ajouter en dernier.<br>
 * À la fin, l'élément est donné en à [cb] (pour être complété, éventuellement)
 */

inline fun Parent.eltOnlyOneBefore(lName:String, qName: String, ns: String, before: Node?, cb: (ElementImpl) -> Unit) {
  // Starting just before [before] (or from the last child when it is null) limits the search to
  // siblings that would precede the insertion point, so a matching element placed after [before]
  // is ignored and a new one is created.
  var prev = if(before!=null) before.previousSibling else lastChild
  while(prev != null) {
    // comparaison par identité du nom local
    if( prev.localName === lName && prev.namespaceURI == ns && prev is ElementImpl) {
      // The first match found walking backwards (the closest to [before]) is reused and nothing is
      // inserted; [cb] then completes the existing element instead of a new one.
      cb(prev)
      return
    }
    prev = prev.previousSibling
  }
  val e = ElementImplWithNS(m_doc, ns, lName, qName)
  insertBefore(e, before)
  cb(e)
}

fun Parent.txt(txt:String) { appendChild(TextImpl(m_doc, txt)) }
/** Crée un texte qui sera placé avant l'élément [node] (ajouté en dernier si [node] est null) */
fun Parent.txtBefore(txt:String, node:Node?) { insertBefore(TextImpl(m_doc, txt), node) }
fun Parent.cmt(txt:String) { appendChild(CommentImpl(m_doc, txt)) }
/** Crée un commentaire qui sera placé avant l'élément [node] (ajouté en dernier si [node] est null) */
fun Parent.cmtBefore(txt:String, node:Node?) { insertBefore(CommentImpl(m_doc, txt), node) }


/** Crée un attribut sans namespace */
fun ElementImpl.att(qName: String, value: String) = setAttribute(qName, value)

/** Crée un attribut avec namespace */
fun ElementImpl.att(lName:String, qName: String, ns: String, value: String) { setAttributeNS(ns, lName, qName, value) }
