package com.velvevo.xsldom.xalan.lib;

/**
 * Redirect can be used as an extension element to redirect the output 
 * of subtrees to different files.
 * 
 * <p>Syntax:<br/>
 * In scope:<br/>
 * xmlns:redirect="http://xml.apache.org/xalan/redirect"<br/>
 * extension-element-prefixes="redirect"</p>
 * 
 * <p>1.) Open a stream, and write output there:<br/>
 * &lt;redirect:write file="myfile.out"&gt;<br/>
 * &lt;content/&gt;<br/>
 * &lt;/redirect:write&gt;<br/>
 * Open a stream with a select attribute which evaluates to the 
 * filename, and write output there:</p>
 * 
 * <p>2.) &lt;redirect:write select="@filename"&gt;<br/>
 * &lt;content/&gt;<br/>
 * &lt;/redirect:write&gt;</p>
 * 
 * <p>3.) &lt;redirect:close file="myfile.out"&gt;<br/>
 * Close a file and reopen it and append to it:</p>
 * 
 * <p>4.) &lt;redirect:write file="myfile.out" append="true"&gt;<br/>
 * &lt;content/&gt;<br/>
 * &lt;/redirect:write&gt;</p>
 * 
 * <p>5.) &lt;redirect:close file="myfile.out"&gt;</p>
 */
@Deprecated
public class Redirect extends org.apache.xalan.lib.Redirect
{


}
