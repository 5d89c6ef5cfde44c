package com.velvevo.xsldom.xalan.lib;

import org.apache.xalan.lib.ExsltBase;

import org.w3c.dom.NodeList;

/**
 * This class contains EXSLT String extensions exposed to the XSLT transform.
 * 
 * @see ExsltBase
 */
@Deprecated
public class ExsltStrings extends ExsltBase
{
  /**
   * Aligns a target string within a padding string according to the alignment type.
   * The returned string is 'pad' length where 'pad' is equal to the length of the padding
   * string.
   * The extra characters on the ends are trimmed off.
   * 
   * @param targetStr - The string to be aligned
   * @param paddingStr - The string whose length becomes the size of the returned string
   * @param type - How targetStr is to be aligned 
   *   "right" - targetStr will be right justified
   *   "left" - targetStr will be left justified
   *   "center" or any other string value - targetStr will be centered
   * @return  the targetStr aligned in paddingStr
   */
  public static String align(String targetStr, String paddingStr, String type)
  {
      // The result length follows the padding string, so a target longer than the padding is
      // trimmed; with padding "-----" and target "ab", "right" gives "---ab".
      return org.apache.xalan.lib.ExsltStrings.align(targetStr, paddingStr, type);
  }
  
  /**
   * Aligns the target string within the centered padding string.
   * Equivalent to the three argument version of align, where type="center".
   * Note that if the padding string is even length, the extra character will
   * be on the right.
   * 
   * @param targetStr - the string to be aligned
   * @param paddingStr - the string whose length becomes the size of the returned string
   * @return  the targetStr centered in paddingStr
   */
  public static String align(String targetStr, String paddingStr)
  {
      // Same as the three-argument form with type "center"; for an even-length padding, the extra
      // character goes on the right.
      return org.apache.xalan.lib.ExsltStrings.align(targetStr, paddingStr);
  }
  
  /**
   * Concatenate all nodes in the nodeset into a string.
   * 
   * @param nl NodeList
   * @return Concatenation of nodes in the node set
   */
  public static String concat(NodeList nl)
  {
      return org.apache.xalan.lib.ExsltStrings.concat(nl);
  }    
  
  /**
   * If a padding string has not been specified, then the second template argument will 
   * be empty and you should add trailing spaces to the first argument. The exact 
   * number of spaces you should add is equal to the value of the second argument.
   * 
   * @param length Length of white space to return
   * @return Returns a string of consisting of length spaces.
   */
  public static String padding(double length)
  {
      // A double length is accepted because XPath passes numbers as doubles; rounding of
      // fractional lengths is left to the delegate.
      return org.apache.xalan.lib.ExsltStrings.padding(length);
  }    
  
  /**
   * Return a string consisting of the string given in the first argument 
   * repeated until it is at least as long as the number given in the argument.
   * i.e. If a padding string has been specified, you should repeat it until its 
   * length is equal to the second argument. You should truncate the result to 
   * the exact length needed using substring.
   * 
   * @param length Length of string to return
   * @param pattern The pattern to use for padding
   * @return The padded pattern
   */
  public static String padding(double length, String pattern)
  {
      // With pattern "ab" and length 5, the expected result is "ababa": the pattern is repeated
      // and then cut to the exact length.
      return org.apache.xalan.lib.ExsltStrings.padding(length, pattern);
  }    
  
  /**
   * Splits up a string into a nodeset of strings, using whitespace as a delimiter.
   * 
   * @see #split(String,String)
   * 
   * @param str String to split
   * @return NodeSet containing a string node for each token.
   *         If the template string is empty, then return an empty nodeset.
   */
  public static NodeList split(String str)
  {
      return org.apache.xalan.lib.ExsltStrings.split(str);
  }
  
  /**
   * Splits up a string using any char in the delims argument as delimiters.
   * The delims string may be null, in which case white space is used as delimiters.
   * If the delims string is empty, then the str is split into nodes for each char.
   * 
   * @param str               The string to split. Must not be null.
   * @param pattern           A string where each character is a delimiter.
   *                             If null, then whitespace is assumed to be the
   *                             delimiter. If pattern.length() == 0, then
   *                             each char in str is an element in the nodeset.
   * @return                 Nodelist of strings, one for each token.
   */
  public static NodeList split(String str, String pattern)
  {
      // A null pattern means whitespace delimiters and an empty pattern splits per character
      // (Xalan's tokenize does that; its split never ends on it); a null str is not permitted.
      return "".equals(pattern) ? org.apache.xalan.lib.ExsltStrings.tokenize(str, pattern) : org.apache.xalan.lib.ExsltStrings.split(str, pattern);
  }
  
  /**
   * Similar to the {@link #split(String,String)} function, except that 
   * consecutive delimiters are merged, and a default delimiter of whitespace 
   * is used if delims is null. In other 
   * words, this function behaves like the tokenize() function in Java. 
   * 
   * Note: &quot;Delimiters&quot;, as a separate argument, is a Xalan 
   * extension to the EXSLT function.
   * 
   * 
   * @see #tokenize(String)
   * @param   toTokenize String to split
   * @param   delims  Set of delimiter characters, or null if whitespace
   *      (space, tab, newline) is the delimiter set.
   * @return  NodeSet containing a string node for each token.
   */
  public static NodeList tokenize(String toTokenize, String delims)
  {
      // Unlike split, runs of delimiters merge, so no empty tokens are produced for adjacent
      // delimiters.
      return org.apache.xalan.lib.ExsltStrings.tokenize(toTokenize, delims);
  }
  
  /**
   * Similar to the {@link #split(String,String)} function, except that 
   * consecutive delimiters are merged, and whitespace is used as the 
   * delimiter. In other 
   * words, this function behaves like the tokenize() function in Java. 
   * 
   * @see #tokenize(String,String)
   * @param   toTokenize String to split
   * @return  NodeSet containing a string node for each token.
   */
  public static NodeList tokenize(String toTokenize)
  {
      return org.apache.xalan.lib.ExsltStrings.tokenize(toTokenize);
  }
}
