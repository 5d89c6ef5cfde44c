package com.velvevo.xsldom.xalan.lib;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xpath.NodeSet;
import org.apache.xpath.objects.XObject;

import javax.xml.transform.TransformerException;

import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class contains useful extensions exposed to the XSLT transform.
 */
@Deprecated
public class Extensions
{

  /**
   * Constructor Extensions
   *
   */
  private Extensions()
  {
      // Defeat instantiation.
  }

  /**
   * Converts a result tree into a node set. 
   * 
   * <p>A result tree can be used implicitly as a nodeset 
   * (as well as the implicit conversion to string), 
   * in which case, this function isn't necessary. It can also be 
   * used explictly to convert a nodeset to a string.</p>
   * 
   * @param myProcessor The XSLT processor context.
   * @param rtf A result tree fragment.
   * @return A node set object
   */
  public static NodeSet nodeset(ExpressionContext myProcessor, Object rtf)
  {
      // Forwards the processor context and fragment to org.apache.xalan.lib.Extensions; this
      // class cannot be instantiated and exists only to expose the static methods.
      return org.apache.xalan.lib.Extensions.nodeset(myProcessor, rtf);
  }

  /**
   * Extension for obtaining intersection of two node-sets.
   * Also can work with DTM / DOM (DTMResultTreeFrag will be converted)
   * 
   * @param ni1 First node-set
   * @param ni2 Second node-set
   * 
   * @return  node-set of nodes which are in ni1 and ni2
   * @throws  TransformerException 
   */
  public static NodeSet intersection(NodeIterator ni1, NodeIterator ni2) throws TransformerException
  {
    // Node iterators are passed on as given; a TransformerException from the delegate propagates
    // to the transform.
    return new NodeSet(org.apache.xalan.lib.Extensions.intersection(new NodeSet(ni1), new NodeSet(ni2)));
  }

  /**
   * Extension for obtaining difference of two node-sets
   * Also can work with DTM / DOM (DTMResultTreeFrag will be converted)
   * 
   * @param ni1  First node-set
   * @param ni2  Second node-set
   * 
   * @return  node-set of nodes which are in ni1 and are not in ni2
   * @throws  TransformerException 
   */
	
  public static NodeSet difference(NodeIterator ni1, NodeIterator ni2) throws TransformerException
  {
    // Argument order matters: the result holds nodes of ni1 that are absent from ni2.
    return new NodeSet(org.apache.xalan.lib.Extensions.difference(new NodeSet(ni1), new NodeSet(ni2)));
  }
  
  /**
   * Extension for obtaining the distinct nodes of a node-set.
   *
   * Also can work with DTM / DOM (DTMResultTreeFrag will be converted)
   *
   * @param ni  Node-set
   *
   * @return  node-set of the nodes of ni without duplicates
   * @throws  TransformerException
   */
  public static NodeSet distinct(NodeIterator ni) throws TransformerException
  {
    return new NodeSet(org.apache.xalan.lib.Extensions.distinct(new NodeSet(ni)));
  }
	
  /**
   * Extension for checking whether two node-sets overlap.
   * Also works with DTM / DOM (DTMResultTreeFrag will be converted)
   * 
   * @param ni1 First node-set
   * @param ni2 Second node-set
   * 
   * @return  true if node-sets overlap, otherwise false
   */
	
  public static boolean hasSameNodes(NodeIterator ni1, NodeIterator ni2)
  {
    // Declares no checked exception, unlike the other set operations in this class.
    return org.apache.xalan.lib.Extensions.hasSameNodes(new NodeSet(ni1), new NodeSet(ni2));
  }

  /**
   * Extension for supporting the evaluation of XPath expressions at runtime.
   * This function takes a String as an argument which is then evaluated
   * as an XPath expression.
   *
   * <code>
   * <xsl:for-each select="xalan:evaluate('//elem/' &#x002B; @tag)">
   * 
   * <xsl:for-each select="xalan:evaluate($PATHVAR">
   * 
   * </code>
   *
   * @param pContext An <code>ExpressionContext</code> for the expression
   *        context that is calling the function.
   * @param pXpathExpr A string represention of an XPath expression.
   * 
   * @return the evaluates string result of the XPath expression.
   *
   * @throws SAXNotSupportedException if the evaluation is not supported.
   * @throws Exception Any XPath exception thrown will be passed along.
   */
  public static XObject evaluate(ExpressionContext pContext,
                                 String pXpathExpr) throws SAXNotSupportedException,
                                 Exception
  {
      // The string is compiled and evaluated at run time against the caller's context, so relative
      // paths resolve from the current node; any XPath error is rethrown as is.
      return org.apache.xalan.lib.Extensions.evaluate(pContext, pXpathExpr);
  }
  
  /**
   * Use the model in the java.util.StringTokenizer class 
   * to allow the programmer to break up a string into a 
   * set of tokens using delimeters.
   * 
   * Note that because of what the delimiter(s) are, this 
   * is not very good for a token to be the \n newline 
   * character.  Also, since this works with 
   * java.util.StringTokenizer, the same restrictions with 
   * regard to detramiter characters applies (namely, 
   * surrogate character pairs are not broken up).
   * 
   * 
   * @see #tokenize(ExpressionContext, String, String)
   * 
   * @param   toTokenize String to split
   * @return  NodeSet containing a string node for each token.
   */
  public static NodeSet tokenize(ExpressionContext myContext, String toTokenize)
  {
      // Whitespace is the delimiter set here.
      return new NodeSet(org.apache.xalan.lib.Extensions.tokenize(toTokenize));
  }
  
  /**
   * Use the model in the java.util.StringTokenizer class 
   * to allow the programmer to break up a string into a 
   * set of tokens using delimeters.  
   * 
   * @see #tokenize(ExpressionContext, String)
   * 
   * @param   toTokenize String to split
   * @param   delims     Delimeter characters associated with string
   * @return  NodeSet containing a string node for each token.
   */
  public static NodeSet tokenize(ExpressionContext myContext, String toTokenize, String delims)
  {
      // Each character of delims counts as a separate delimiter, as in java.util.StringTokenizer.
      return new NodeSet(org.apache.xalan.lib.Extensions.tokenize(toTokenize, delims));
  }
}
