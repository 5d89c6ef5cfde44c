/*
 * Marks a document node and overrides both XA serialization hooks to do nothing.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.IJsonSerializer

/**
 * Interface intermediate pour un document.
 */
interface ICoDoc : ICoNode {

    override fun toXaIn(json: IJsonSerializer) {
    }

    override fun toXa(xa: MutableList<Any>) {
    }
}
