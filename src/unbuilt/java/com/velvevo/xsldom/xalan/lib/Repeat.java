package com.velvevo.xsldom.xalan.lib;

/**
 * This is a sample extension that looks like the &lt;xsl:element&gt;,
 * &lt;xsl:attribute&gt; and &lt;xsl:text&gt; xslt native elements.
 */
@Deprecated
public class Repeat extends eu.velvevo.xml.xalan.lib.Repeat
{
}
