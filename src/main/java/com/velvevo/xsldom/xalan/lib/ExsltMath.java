package com.velvevo.xsldom.xalan.lib;

import org.apache.xalan.lib.ExsltBase;

import org.w3c.dom.NodeList;

/**
 * This class contains EXSLT math extensions exposed to the XSLT transform.
 * 
 * @see ExsltBase
 */
@Deprecated
public class ExsltMath extends ExsltBase
{
  /**
   * Get the maximum value in a node-set.
   * 
   * @param nl Input node set
   * @return Maximum value in node set
   */
  public static double max(NodeList nl)
  {
      // Both this class and its delegate extend ExsltBase; every method here forwards unchanged,
      // so handling of empty node sets and non-numeric node values is defined by the delegate.
      return org.apache.xalan.lib.ExsltMath.max(nl);
  }

  /**
   * Get the minimum value in a node-set.
   * 
   * @param nl Input node set
   * @return Miminum value in node set
   */
  public static double min(NodeList nl)
  {
      return org.apache.xalan.lib.ExsltMath.min(nl);
  }

  /**
   * Get the list of nodes with the maximum value.
   * 
   * @param nl Input node set
   * @return Nodes with the maximum value in node set
   */
  public static NodeList highest(NodeList nl)
  { 
      // Returns the nodes themselves rather than their value, so several nodes sharing the maximum
      // are all kept.
      return org.apache.xalan.lib.ExsltMath.highest(nl);
  }

  /**
   * Get the nodes with the minimum value.
   * 
   * @param nl Input node set
   * @return Nodes with the minimum value in node set
   */
  public static NodeList lowest(NodeList nl)
  {
      return org.apache.xalan.lib.ExsltMath.lowest(nl);
  }
  
  /* MATH FUNCTIONS */
  
  /**
   * The abs function returns the absolute value of a number. If the number 
   * is negative, then the result will be a positive number with the same magnitude.
   * 
   * @param num Input number
   * @return Absolute value of the specified number
   */
  public static double abs(double num)
  {
      // All single-argument math functions pass the double straight through; NaN and infinities
      // reach the delegate unchanged.
      return org.apache.xalan.lib.ExsltMath.abs(num);
  }
  
  /**
   * The acos function returns the arccosine of a number. 
   * 
   * @param num Input number
   * @return The arccosine of a number in the range -1 to 1, or NaN if the number is out of range.
   */
  public static double acos(double num)
  {
      return org.apache.xalan.lib.ExsltMath.acos(num);
  }
  
  /**
   * The asin function returns the arcsine of a number. 
   * 
   * @param num Input number
   * @return The arcsine of a number in the range -1 to 1, or NaN if the number is out of range.
   */
  public static double asin(double num)
  {
      return org.apache.xalan.lib.ExsltMath.asin(num);
  }

  /**
   * The atan function returns the arc tangent of a number. 
   * 
   * @param num Input number
   * @return The arc tangent of a number.
   */
  public static double atan(double num)
  {
      return org.apache.xalan.lib.ExsltMath.atan(num);
  }

  /**
   * The atan2 function returns the angle theta which a 
   * line would make with the x axis of a cartesian grid in order to pass 
   * through the origin (0,0) and the point (x,y). The result is a numeric 
   * value in the range -pi to +pi. The argument num1 specifies the y 
   * coordinate and the argument num2 specifies the x coordinate.
   * 
   * @param num1 First input number
   * @param num2 Second input number
   * @return The angle theta, between -pi and pi.
   */
  public static double atan2(double num1, double num2)
  {
      // The order is y first, then x, as in Math.atan2: atan2(1, 0) is about 1.5708, pi over two.
      return org.apache.xalan.lib.ExsltMath.atan2(num1, num2);
  }

  /**
   * The cos function returns the cosine of a number
   * 
   * @param num Input number
   * @return The cosine of a number
   */
  public static double cos(double num)
  {
      return org.apache.xalan.lib.ExsltMath.cos(num);
  }

  /**
   * The exp function returns the value of the mathematical constant e 
   * (the base of natural logarithms) raised to a power. The argument 
   * to the function is the power(number) to which e should be raised (num_obj).
   * 
   * @param num Input number
   * @return The value of e raised to a power
   */
  public static double exp(double num)
  {
      return org.apache.xalan.lib.ExsltMath.exp(num);
  }

  /**
   * The log function returns natural logarithm of a number.
   * result_obj = ln(num_obj)
   * 
   * @param num Input number
   * @return The natural logarithm of a number
   */
  public static double log(final double num)
  {
      return org.apache.xalan.lib.ExsltMath.log(num);
  }

  /**
   * The power function returns the value of a base(num1) raised to a power(num2). 
   * 
   * @param num1 First input number
   * @param num2 Second input number
   * @return Double value of a base raised to a power
   */
  public static double power(double num1, double num2)
  {
      return org.apache.xalan.lib.ExsltMath.power(num1, num2);
  }

  /**
   * The random function returns a pseudo-random number greater than 
   * or equal to 0 and less than 1.
   * 
   * @return A pseudo-random number
   */
  public static double random() 
  {
      // Takes no context, so each call yields a fresh value within one transform.
      return org.apache.xalan.lib.ExsltMath.random();
  }
  
  /**
   * The sin function returns the sine of a number.
   * 
   * @param num Input number
   * @return The sine of a number
   */
  public static double sin(double num)
  {
      return org.apache.xalan.lib.ExsltMath.sin(num);
  }

  /**
   * The sqrt function returns the square root of a number.
   * 
   * @param num Input number
   * @return The square root of a number
   */
  public static double sqrt(double num)
  {
      return org.apache.xalan.lib.ExsltMath.sqrt(num);
  }

  /**
   * The tan function returns the tangent of a number.
   * 
   * @param num Input number
   * @return The tanget of a number
   */
  public static double tan(double num)
  {
      return org.apache.xalan.lib.ExsltMath.tan(num);
  }

  /**
   * The constant function returns a number to a given level of accuracy.
   * 
   * @param name String containing name of desired constant
   * @param precision Precision number, if any
   * @return The requested constant
   */
  public static double constant(String name, double precision)
  {
      // The precision is forwarded as given; how an unknown name or precision is treated is
      // decided by the delegate.
      return org.apache.xalan.lib.ExsltMath.constant(name, precision);
  }
}
