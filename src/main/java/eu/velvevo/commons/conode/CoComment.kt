/*
 * Models a comment node, reusing CoText for its text and its place among siblings. In JML it
 * becomes a map with "!" under the empty key and the text under "=". In DOM it becomes a Comment
 * node appended to the target.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType.comment
import eu.velvevo.commons.syntax.json.IJsonSerial
import org.w3c.dom.Document
import org.w3c.dom.Node

class CoComment(text: String, parent: ICoNode) : CoText(text, parent) {
    override val type get() = comment
    override val name get() = "#comment"
    override fun toJml(json: IJsonSerial) {
        json.startObj()
        json.k("").str("!")
        json.k("=").str(text)
        json.endObj()
    }

    override fun toJml(jml: MutableList<Any>) {
        jml.add(HashMap<String, String>().let { it[""] = "!"; it["="] = text; it })
    }

    override fun toDom(doc: Document, parent: Node) {
        parent.appendChild(doc.createComment(text))
    }

    override fun toString(): String = "<!--$text-->"
}
