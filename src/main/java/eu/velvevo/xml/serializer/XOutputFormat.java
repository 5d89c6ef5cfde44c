/*
 * Holds the serialization method name, the indentation step and whether the XML declaration is
 * omitted.
 */
package eu.velvevo.xml.serializer;

/**
 * Contient les préférences de formattage de la sérialisation XML
 */
public abstract class XOutputFormat {
   public static int DEFAULT_INDENT = 1;
   protected String  fMethod;
   protected int     fIndent           = 0;

   protected boolean fOmitXmlDeclaration = false;

   public String getMethod() {
      return fMethod;
   }

   public void setMethod(String method) {
      fMethod = method;
   }

   public int getIndent() {
      return fIndent;
   }

   public void setIndent(int indent) {
      if (indent < 0)
         fIndent = 0;
      else
         fIndent = indent;
   }

   /**
    * Turning indenting on uses DEFAULT_INDENT, a mutable static read at call time, so changing it
    * only affects later calls; setIndent clamps a negative value to 0.
    */
   public void setIndenting(boolean on) {
      if (on)
         fIndent = DEFAULT_INDENT;
      else
         fIndent = 0;
   }

   public boolean getOmitXMLDeclaration() {
      return fOmitXmlDeclaration;
   }

   public void setOmitXMLDeclaration(boolean omit) {
      fOmitXmlDeclaration = omit;
   }

}
