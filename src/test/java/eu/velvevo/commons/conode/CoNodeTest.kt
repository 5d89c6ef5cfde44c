/*
 * Tests a node tree built from DOM: import, writing back to DOM and JML, edits through
 * addChildAfter, setAtt and remove, and the events these raise. Test documents use lstnFactory,
 * whose elements all report to one Recorder that appends a line per event to events, while the
 * factory also logs each text and comment it makes. newDoc clears both lists after import, so a
 * test sees only its own edits. The branch test turns ICoLstnDescEnabled on and descOff turns it
 * off after each test.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.syntax.json.JsonSerializer
import eu.velvevo.commons.util.xml.XmlUtil
import java.io.StringWriter
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.w3c.dom.Document
import org.xml.sax.InputSource

class CoNodeTest {

  /**
   * JUnit creates a new instance per test method, so each test starts with its own list.
   */
  val events = mutableListOf<String>()

  /** Records child and descendant events of every element of a document. */
  inner class Recorder : ICoLstnChild, ICoLstnDesc {
    override fun childAdded(child: ICoNode, previous: ICoNode?) { events += "add ${child.name} after ${previous?.name}" }
    override fun childRemoved(child: ICoNode, previous: ICoNode?, removedAnc: ICoNode?) { events += "rm ${child.name} in ${removedAnc?.name}" }
    override fun attRemoved(attr: ICoNode, removedAnc: ICoNode?, previous: ICoNode?) { events += "rmAtt ${attr.name} in ${removedAnc?.name} after ${previous?.name}" }
    override fun attChanged(attr: ICoNode, old: String, new: String) { events += "att ${attr.name} $old>$new" }
    override fun descRemoved(desc: ICoNode, previous: ICoNode?, removedAnc: ICoNode?) { events += "descRm ${desc.name}" }
    override fun descAttRemoved(attr: ICoNode, removedAnc: ICoNode?, previous: ICoNode?) { events += "descRmAtt ${attr.name} in ${removedAnc?.name}" }
  }

  val recorder = Recorder()

  inner class LstnElt(name: String, parent: ICoNode, ns: String?) : CoElt(name, parent, ns) {
    // Both getters return the same recorder, so every element of a test document reports to it.
    override val lstnsChild: Collection<ICoLstnChild> get() = listOf(recorder)
    override val lstnsDesc: Collection<ICoLstnDesc> get() = listOf(recorder)
  }

  /** Texts and comments made by the factory. */
  val made = mutableListOf<String>()

  val lstnFactory = object : CoFactory() {
    override fun newElt(name: String, parent: ICoNode, ns: String?) = LstnElt(name, parent, ns)
    // super still builds the node; the override only records its text in made.
    override fun newText(text: String, parent: ICoNode) = super.newText(text, parent).also { made += text }
    override fun newComment(text: String, parent: ICoNode) = super.newComment(text, parent).also { made += text }
  }

  fun dom(xml: String): Document = XmlUtil.documentBuilderFactory.newDocumentBuilder().parse(InputSource(xml.reader()))

  fun text(doc: Document): String = StringWriter().also {
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty("omit-xml-declaration", "yes") }.transform(DOMSource(doc), StreamResult(it))
  }.toString()

  /**
   * The anonymous subclass only swaps in lstnFactory; clearing afterwards drops what import itself
   * produced.
   */
  fun newDoc(xml: String): CoDoc = object : CoDoc() {
    override val factory: CoFactory get() = lstnFactory
  }.apply { importFrom(dom(xml)); events.clear(); made.clear() }

  @AfterEach
  fun descOff() { ICoLstnDescEnabled = false }

  @Test
  fun importsEditsAndWritesBack() {
    val doc = newDoc("""<r><p:x xmlns:p="urn:p" b="2">t<y/></p:x><!--c--></r>""")
    val r = doc.firstChildElt!!
    val x = r.firstCh!!
    assertEquals("t", x.text)
    val out = XmlUtil.documentBuilderFactory.newDocumentBuilder().newDocument()
    doc.toDom(out)
    assertEquals("""<r><p:x xmlns:p="urn:p" b="2">t<y/></p:x><!--c--></r>""", text(out))

    val z = r.addChildAfter(doc.factory.newElt("z", r), x)
    x.setAtt("b", "3")
    x.remove()
    r.addChildAfter(doc.factory.newText("moved", r), null)
    // Removing x names no removed ancestor for x itself, then reports each attribute, the xmlns:p
    // declaration included, and each child, all with x as removed ancestor.
    assertEquals(listOf("add z after p:x", "att b 2>3", "rm p:x in null", "rmAtt xmlns:p in p:x after null", "rmAtt b in p:x after null",
      "rm #text in p:x", "rm y in p:x", "add #text after null"), events)
    z.setAtt("k", "v")
    // An element is an array opening with a map whose empty key holds the name; a comment is a map
    // named ! with its text under =. With x gone, r holds moved, z and the comment.
    assertEquals("""[{"":"r"},["moved",{"":"z","k":"v"},{"":"!","=":"c"}]]""", JsonSerial().also { doc.toJml(it) }.out.toString())
    // The address runs from the document: r at 0, z at index 1 in r after moved, then the
    // attribute name.
    assertEquals(listOf(0, 1, "k"), z.firstAtt!!.toXa())
    assertEquals("[0,1,\"k\"]", JsonSerializer().also { z.firstAtt!!.toXa(it) }.getAppendable().toString())
  }

  @Test
  fun branchRemovalReportsAttributesInOrder() {
    ICoLstnDescEnabled = true
    val doc = newDoc("""<r><z/><x b="1"><y c="2"/></x></r>""")
    doc.firstChildElt!!.childAt(1)!!.remove()
    // x and r both listen to the descendants of the removed x.
    assertEquals(listOf("rm x in null", "rmAtt b in x after z", "descRmAtt b in x", "descRmAtt b in x", "rm y in x", "descRm y", "descRm y",
      "rmAtt c in x after z", "descRmAtt c in x", "descRmAtt c in x"), events)
    val lstnDoc = object : CoDoc() {
      override val lstnsChild: Collection<ICoLstnChild> get() = listOf(recorder)
    }.apply { importFrom(dom("<d><e/></d>")) }
    events.clear()
    // lstnDoc keeps the default factory, so only the document listens: removing it reports d
    // alone, and nothing for e.
    lstnDoc.remove()
    assertEquals(listOf("rm d in #document"), events)
  }

  @Test
  fun jmlAndXaFollowEdits() {
    val doc = newDoc("""<r><a>hello</a></r>""")
    val r = doc.firstChildElt!!
    val comment = mapOf("" to "!", "=" to "c")
    // Inserts at [0, 1], after a inside r, an element b with attribute k and children: text in and
    // a comment.
    JML.insertJmlInNode(mutableListOf(0, 1), mutableListOf<Any>(mapOf("" to "b", "k" to "v"), mutableListOf<Any>("in", comment)), doc)
    // Offset 5 in a's text is the end of hello, so the string is appended there.
    JML.insertJmlInNode(mutableListOf(0, 0, 0, 5), " world", doc)
    // Only the inserted text and comment come from the factory; " world" joins the existing text
    // node.
    assertEquals(listOf("in", "c"), made)
    assertEquals(listOf(mapOf("" to "b", "k" to "v"), listOf("in", comment)), JML.extractJmlOrTextFromNode(mutableListOf(0, 1), 1, doc))
    assertEquals("hello world", r.firstCh!!.text)
    val json = JsonSerial().also { doc.toJml(it) }.out.toString()
    assertEquals("""[{"":"r"},[{"":"a"},["hello world"],{"":"b","k":"v"},["in",{"":"!","=":"c"}]]]""", json)
    // Deleting one item at [0, 0] drops a, so b becomes r's first child.
    JML.deleteSequenceInNode(mutableListOf(0, 0), 1, doc)
    assertEquals("b", r.firstCh!!.name)
    // Deleting one item at index 0 shifts a later sibling address from index 2 to 1.
    assertEquals(XA.makeXa(0, 1), XA.translateDelSeq(XA.makeXa(0, 2), XA.makeXa(0, 0), 1))
    val attName = String(charArrayOf('k'))
    val delStart = XA.makeXa(0, "k")
    // attName is a separate String equal to k, so the match is by content; an address under the
    // deleted item collapses to the very delStart object.
    assertSame(delStart, XA.translateDelSeq(XA.makeXa(0, attName, 3), delStart, 1))
  }

  @Test
  fun collectNsStaysInSubtree() {
    val doc = newDoc("""<r><a xmlns:p="urn:p"><p:x/></a><q:y xmlns:q="urn:q"/></r>""")
    val ns = HashMap<String, String>()
    // Only declarations within a's subtree are collected: p, not q from its sibling.
    doc.firstChildElt!!.firstCh!!.collectNs(ns)
    assertEquals("urn:p", ns["p"])
    assertEquals(null, ns["q"])
    doc.collectNs(ns)
    assertEquals("urn:q", ns["q"])
  }
}
