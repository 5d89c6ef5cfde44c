/*
 * Checks the DOM navigation extensions on one small document: first, next, sibling and uncle
 * elements, node and element offsets, and depth-first walks over descendants.
 */
package eu.velvevo.commons.util.xml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.xml.sax.InputSource

class DomTest {

  @Test
  fun navigatesElementsAndOffsets() {
    val doc = XmlUtil.documentBuilderFactory.newDocumentBuilder()
      .parse(InputSource("""<r xmlns:d="${NS.DS}"><a i="1"/>t<d:b><c/></d:b><a/><d:b/></r>""".reader()))
    val r = doc.documentElement
    val b = r.firstElt("b", NS.DS)!!
    assertEquals("1", r.firstElt!!.getAttr("i"))
    assertEquals("c", b.nextElt!!.nodeName)
    assertEquals(b.nextSiblingElt, b.firstElt!!.nextUncleElt)
    // The text node before b makes its node offset 2 while its element offset is 1.
    assertEquals(2, b.offsetNode)
    assertEquals(1, b.offsetElt)
    assertEquals(1, b.nextSiblingElt!!.offsetSameName)
    assertEquals(1, r.lastChild.offsetSameName)
    // The name given is matched against the qualified name d:b.
    assertEquals(b, r.firstElt!!.nextSiblingElt("d:b"))
    val names = mutableListOf<String>()
    r.ofDescendantsElt { names += it.localName }
    assertEquals(listOf("a", "b", "c", "a", "b"), names)
    assertEquals("c", r.inDescendantsElt { e -> e.localName.takeIf { it == "c" } })
    assertEquals(NS.XENC + "aes128-cbc", Algorithms.AES128_CBC)
  }
}
