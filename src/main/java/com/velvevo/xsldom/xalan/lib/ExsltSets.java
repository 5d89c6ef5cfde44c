package com.velvevo.xsldom.xalan.lib;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xalan.lib.ExsltBase;

import org.w3c.dom.NodeList;

/**
 * This class contains EXSLT set extensions exposed to the XSLT transform.
 * 
 * @see ExsltBase
 */
@Deprecated
public class ExsltSets extends ExsltBase
{
  /**
   * Returns the nodes in the node set nodes which have one or more preceding-sibling
   * nodes that are in the node set nodes2.
   * Note that the returned nodeset contains certain "unordered" properties, so that users
   * should take caution in making use of the returned results where order is important.
   * 
   * @param   pContext The XSLT expression context
   * @param   nl1 NodeList to be tested
   * @param   nl2 NodeList within which we are searching
   * @return  NodeList containing the leading nodes of nl1
   */
  public static NodeList leading(ExpressionContext pContext, NodeList nl1, NodeList nl2)
  {
      // Xalan's leading takes no expression context; results may be unordered, as the doc comment
      // warns.
      return org.apache.xalan.lib.ExsltSets.leading(nl1, nl2);
  }

  /**
   * Returns the nodes in the node set nodes which have one or more following-sibling
   * nodes that are in the node set nodes2.
   * Note that the returned nodeset contains certain "unordered" properties, so that users
   * should take caution in making use of the returned results where order is important.
   * 
   * @param   pContext The XSLT expression context
   * @param   nl1 NodeList to be tested
   * @param   nl2 NodeList within which we are searching
   * @return  NodeList containing the trailing nodes of nl1
   */
	public static NodeList trailing(ExpressionContext pContext, NodeList nl1, NodeList nl2)
	{
        // Mirror of leading, with the same argument order.
        return org.apache.xalan.lib.ExsltSets.trailing(nl1, nl2);
	}
	
  /**
   * Return a node set comprising the nodes that are within both 
   * the node sets passed to it as arguments.
   * 
   * @param   nl1 NodeList to be tested
   * @param   nl2 NodeList within which we are searching
   * @return  NodeList containing any nodes that are both in nl1 and nl2
   */
	public static NodeList intersection(NodeList nl1, NodeList nl2)
	{
        // These set operations take no context, so the two lists are forwarded as given and
        // argument order matters for difference.
        return org.apache.xalan.lib.ExsltSets.intersection(nl1, nl2);
	}
	
  /**
   * Return a node set comprising the nodes that are within the 
   * first node set but not within the second. 
   * 
   * @param   nl1 NodeList to be tested
   * @param   nl2 NodeList within which we are searching
   * @return  NodeList containing any nodes that are not in nl2
   */
	public static NodeList difference(NodeList nl1, NodeList nl2)
	{
        return org.apache.xalan.lib.ExsltSets.difference(nl1, nl2);
	}
	
  /**
   * Return a node set comprising the nodes within the nodes 
   * passed as a parameter, but with any duplicate nodes removed.
   * 
   * @param   nl NodeList to be reviewed
   * @return  NodeList containing no duplicate nodes
   */
	public static NodeList distinct(NodeList nl)
	{
        // Duplicates are judged by the delegate; this wrapper adds no identity rule of its own.
        return org.apache.xalan.lib.ExsltSets.distinct(nl);
	}
	
  /**
   * Return true if the node set passed as the first 
   * argument shares any nodes with the second node set.
   * 
   * @param   nl1 NodeList to be tested
   * @param   nl2 NodeList within which we are searching
   * @return  True if the node set passed as the first 
   *          argument shares any nodes with the second node set.
   */
	public static boolean hasSameNode(NodeList nl1, NodeList nl2)
	{
        // Returns a primitive boolean so the stylesheet gets an XPath boolean directly.
        return org.apache.xalan.lib.ExsltSets.hasSameNode(nl1, nl2);
	}
}
