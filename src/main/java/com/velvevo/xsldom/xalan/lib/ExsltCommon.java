package com.velvevo.xsldom.xalan.lib;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xpath.NodeSet;

/**
 * This class contains EXSLT common element extensions exposed to the
 * XSLT transform.
 */
@Deprecated
public class ExsltCommon
{
    /**
     * Return the type of a node.
     * The EXSLT spec says, this function should return one of the following values:
     * <p><code>String</code></p>
     * <p><code>Boolean</code></p>
     * <p><code>number</code></p>
     * <p><code>RTF</code></p>
     * <p><code>node-set</code></p>
     *
     * <string>nodeset</string> and <string>external</string> are two values that
     * are not in the EXSLT spec, that can be returned.
     * @param  obj       [in] the XPath node
     * 
     * @return A String containing one of the tag names of the node
     * 
     */
    public static String objectType(Object obj)
    {
        // Delegates unchanged to the class of the same name in org.apache.xalan.lib, so any
        // change to the returned type names must be made there; this wrapper only keeps the old
        // package name resolvable from stylesheets.
        return org.apache.xalan.lib.ExsltCommon.objectType(obj);
    }
    
    /**
	 * Converts a result tree into a node set. 
	 * 
	 * <p>A result tree can be used implicitly as a nodeset 
	 * (as well as the implicit conversion to string), 
	 * in which case, this function isn't necessary. It can also be 
	 * used explictly to convert a nodeset to a string.</p>
	 * 
	 * @param pProcessor The XSLT processor context.
	 * @param pRtf A result tree fragment.
	 * @return A node set object
	 * 
	 */
    public static NodeSet nodeSet(ExpressionContext pProcessor, Object pRtf)
    {
        // Passes the processor context through untouched because the conversion needs it; the
        // return value is whatever the delegate produces.
        return org.apache.xalan.lib.ExsltCommon.nodeSet(pProcessor, pRtf);
    }
}
