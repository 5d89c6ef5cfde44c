/*
 * Applies edits to an ICoNode tree, where each edit is given as an address plus a JML fragment. A
 * fragment is a list of text strings and maps: a map's "" key holds an element name, or "!" for a
 * comment whose text is under "=", and its other keys are attributes. A list right after a map
 * holds that element's children. Insert, delete and extract each find the address's container
 * through XA, then branch on its last step: a String names an attribute, while an Int is a child
 * index or a character offset.
 */
package eu.velvevo.commons.conode

class JML {
  companion object {
    /** Length of a text, or count of the nodes in a JML list (child lists are not counted). */
    fun lengthJmlOrText(jmlOrText: Any?): Int {
      if(jmlOrText == null) return 0
      if(jmlOrText is String) return jmlOrText.length
      var count = 0
      for(it in jmlOrText as MutableList<Any>) {
        if(it !is List<*>) count++
      }
      return count
    }

    fun isText(jmlOrText: Any?): Boolean =
      jmlOrText is String

    fun isElt(child: Any?): Boolean =
      child is Map<*, *> && child[""] != "!"

    fun insertJmlInNode(xa: MutableList<Any>, jmlOrText: Any, root: ICoNode) {
      val ctn = XA.findNodeContainer(xa, root)!!
      // For an attribute step the inserted value must be a String. A prefix before ':' selects the
      // namespace, and a leading or missing colon gives none.
      when(val idx = XA.last(xa)) {
        is String -> {
          val sep = idx.indexOf(':')
          ctn.setAtt(
            ctn.factory.internalize(idx),
            jmlOrText as String,
            if(sep > 0) ctn.lookupNsFor(idx.substring(0, sep)) else null
          )
        }
        else      -> {
          idx as Int
          when(ctn.type) {
            ICoNode.ECoNodeType.document, ICoNode.ECoNodeType.element ->
              addJmlToNode(jmlOrText as MutableList<Any>, ctn, if(idx == 0) null else ctn.childAt(idx - 1))
            ICoNode.ECoNodeType.text, ICoNode.ECoNodeType.comment, ICoNode.ECoNodeType.attribute   ->
              ctn.updateText(JML.stringInsert(ctn.text, idx, jmlOrText as String))
          }
        }
      }
    }

    fun addJmlToNode(jml: MutableList<Any>, ctn: ICoNode, appendAfter: ICoNode?) {
      // after moves to each node just added, so the fragment's siblings keep their order.
      var after: ICoNode? = appendAfter
      var i = 0
      while(i < jml.size) {
        when(val node = jml[i++]) {
          is Map<*, *> -> {
            val name = node[""] as String
            if(name == "!") {
              val text = node["="] as String
              after = ctn.addChildAfter(ctn.factory.newComment(text, ctn), after)
            }
            else {
              val fact = ctn.factory
              after = ctn.addChildAfter(
                child = fact.newElt(
                  fact.internalize(name), ctn, ctn.lookupNsFor(name.substringBefore(':', ""))
                ),
                after = after
              )
              // The "" key holds the element name and is skipped here.
              for((att, value) in node) {
                att as String
                if(att.isNotEmpty()) {
                  val sep = att.indexOf(':')
                  after!!.setAtt(
                    fact.internalize(att),
                    value as String,
                    if(sep > 0) ctn.lookupNsFor(att.substring(0, sep)) else null
                  )
                }
              }
              // A list following an element map holds the children of that element.
              val ch = jml.getOrNull(i)
              if(ch is List<*>) {
                addJmlToNode(ch as MutableList<Any>, after!!, null)
                i++
              }
            }
          }
          else         -> {
            after = ctn.addChildAfter(ctn.factory.newText(node as String, ctn), after)
          }
        }
      }
    }

    fun deleteSequenceInNode(xa: MutableList<Any>, len: Int, root: ICoNode) {
      val ctn = XA.findNodeContainer(xa, root)!!
      when(val idx = XA.last(xa)) {
        is String -> {
          ctn.getAtt(idx)!!.remove()
        }
        else      -> {
          idx as Int
          when(ctn.type) {
            ICoNode.ECoNodeType.document, ICoNode.ECoNodeType.element ->
              if(idx == 0)
                for(i in 0 until len) {
                  ctn.firstCh!!.remove()
                }
              else {
                val prev = ctn.childAt(idx - 1)
                for(i in 0 until len) {
                  prev!!.next!!.remove()
                }
              }
            ICoNode.ECoNodeType.text, ICoNode.ECoNodeType.comment, ICoNode.ECoNodeType.attribute   ->
              ctn.updateText(JML.stringDelete(ctn.text, idx, len))
          }
        }
      }
    }

    /**
     * Returns an attribute's text, or a JML list built by toJml from len children starting at idx,
     * or a substring of len characters for text-like containers.
     */
    fun extractJmlOrTextFromNode(xa: MutableList<Any>, len: Int, root: ICoNode): Any {
      val ctn = XA.findNodeContainer(xa, root)!!
      return when(val idx = XA.last(xa)) {
        is String -> {
          ctn.getAtt(idx)!!.text
        }
        else      -> {
          idx as Int
          when(ctn.type) {
            ICoNode.ECoNodeType.document, ICoNode.ECoNodeType.element         -> {
              val result = mutableListOf<Any>()
              var n: ICoNode? = ctn.childAt(idx)
              for(i in 0 until len) {
                n!!.toJml(result)
                n = n.next
              }
              result
            }
            ICoNode.ECoNodeType.text, ICoNode.ECoNodeType.comment, ICoNode.ECoNodeType.attribute  -> {
              ctn.text.substring(idx, idx + len)
            }
          }
        }
      }
    }

    /**
     * Inserts ins before the character at offset: ("abc", 1, "X") gives "aXbc".
     */
    fun stringInsert(str: String, offset: Int, ins: String) = when {
      offset == 0 -> ins + str
      offset == str.length -> str + ins
      else -> str.substring(0, offset) + ins + str.substring(offset)
    }

    /**
     * Removes len characters from offset: ("abcde", 1, 2) gives "ade".
     */
    fun stringDelete(str: String, offset: Int, len: Int) = when {
      offset == 0 -> str.substring(len)
      offset + len == str.length -> str.substring(0, offset)
      else -> str.substring(0, offset) + str.substring(offset + len)
    }
  }
}
