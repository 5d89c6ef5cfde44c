/*
 * Writes Java object trees as CDM text into an Appendable, acting as an ICdmHandler that receives
 * start, end and property events. The static serializeCdmObject walks maps, lists and other values
 * recursively and drives those handler methods. Objects are written as ( ) and arrays as * -,
 * strings are quoted, and other scalars sit between ! marks. fPreviousIsQuote is shared by all
 * writer methods so that two quoted tokens written back to back get a separator. I/O errors are
 * rethrown through TunneledException.wrap, since the handler methods declare no checked
 * exceptions.
 */
package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Visitor qui produit une représentation CDM d'un objet Java
 */
public class CdmSerializer implements ICdmHandler {
	
  /**
   * Serialize un objet Java au format CDM
   *
   * @param pSource L'objet Java
   * @param pAppendable l'{@link Appendable} où écrire les données
   * @return l'{@link Appendable} où l'objet a été écrit
   * @throws Exception en cas d'erreur
   */
  public static <A extends Appendable> A serializeCdmObject(Object pSource, A pAppendable) throws Exception {
    // The root gets an empty name, so writeName emits nothing for it.
    CdmSerializer vSer = new CdmSerializer(pAppendable);
    serializeCdmObject(pSource, "", vSer);
    return (A) vSer.getAppendable();
  }

  /**
   * Sérialise une String Java dans une chaîne interne à une String CDM
   *
   * @param pAppendable l'{@link Appendable} où écrire les données
   */
  public static <A extends Appendable> A serializeInCdmString(CharSequence pInString, A pAppendable) throws IOException {
    // Doubles each single quote but adds no enclosing quotes, so it's becomes it''s and the caller
    // supplies the delimiters.
    int l = pInString.length();
    for (int i = 0; i < l; i++) {
      char vC = pInString.charAt(i);
      if (vC == '\'')
        pAppendable.append('\'');
      pAppendable.append(vC);
    }
    return pAppendable;
  }

  /**
   * Null sources are skipped, so a null map entry or list element leaves no trace. For a map
   * iterating a:"x" then b:[1,true], the output is (a'x'b*!1!!T!-). List elements get empty names,
   * and key order follows the map's iterator.
   */
  protected static void serializeCdmObject(Object pSource, CharSequence pPropertyHolderName, CdmSerializer pSerializer) throws Exception {
    if (pSource == null)
      return;
    if (pSource instanceof CharSequence)
      pSerializer.property(pPropertyHolderName, (CharSequence) pSource);
    else if (pSource instanceof Map) {
      pSerializer.startObject(pPropertyHolderName);
      Iterator<? extends Map.Entry<?, ?>> vIt = ((Map<?, ?>) pSource).entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<?, ?> vEntry = vIt.next();
        // Keys go through toString, so a null key throws.
        serializeCdmObject(vEntry.getValue(), vEntry.getKey().toString(), pSerializer);
      }
      pSerializer.endObject();
    } else if (pSource instanceof List) {
      pSerializer.startArray(pPropertyHolderName);
      for (Object vChild : (List<?>) pSource)
        serializeCdmObject(vChild, "", pSerializer);
      pSerializer.endArray();
    } else {
      // Autre objet java
      pSerializer.property(pPropertyHolderName, pSource);
    }
  }

  protected Appendable fAppendable;
  /**
   * True when the last token ended with a closing quote; value and writeName read it to separate
   * consecutive quoted tokens.
   */
  protected boolean    fPreviousIsQuote = false;

  public CdmSerializer() {
    fAppendable = new StringBuilder();
  }

  public CdmSerializer(Appendable pAppendable) {
    if (pAppendable == null)
      fAppendable = new StringBuilder();
    else
      fAppendable = pAppendable;
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  @Override
  public void property(CharSequence pName, Object pValue) {
    writeName(pName);
    value(pValue);
  }

  public void value(Object pValue) {
    try {
      if (pValue instanceof CharSequence) {
        CharSequence vCharSeq = (CharSequence) pValue;
        // Adjacent quoted values are joined by a dot, so the list ["a","b"] gives *'a'.'b'-.
        if (fPreviousIsQuote)
          fAppendable.append('.');
        fAppendable.append('\'');
        int l = vCharSeq.length();
        for (int i = 0; i < l; i++) {
          char vC = vCharSeq.charAt(i);
          if (vC == '\'')
            fAppendable.append('\'');
          fAppendable.append(vC);
        }
        fAppendable.append('\'');
        fPreviousIsQuote = true;
      } else {
        // Null and unsupported types give !!.
        fAppendable.append('!');
        if (pValue != null)
          if (pValue instanceof Number) {
            Number vNumberValue = (Number) pValue;
            long vLongValue = vNumberValue.longValue();
            // 3.0 equals its long value 3 and gives !3!, while 2.5 differs from 2 and is printed
            // via toString as !2.5!.
            if (vNumberValue.doubleValue() == vLongValue)
              fAppendable.append(Long.toString(vLongValue));
            else
              fAppendable.append(pValue.toString());
          } else if (pValue instanceof Boolean)
            fAppendable.append(((Boolean) pValue).booleanValue() ? 'T' : 'F');
        fAppendable.append('!');
        fPreviousIsQuote = false;
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void writeName(CharSequence pName) {
    try {
      // An empty name writes nothing and leaves the flag unchanged, which is how array elements
      // and the root stay unnamed.
      if (pName.length() == 0)
        return;
      if (isEscapingNeeded(pName)) {
        // A quoted name after a quoted value is separated by a space, not the dot used between
        // values.
        if (fPreviousIsQuote)
          fAppendable.append(' ');
        fAppendable.append('\'');
        int l = pName.length();
        for (int i = 0; i < l; i++) {
          char vC = pName.charAt(i);
          if (vC == '\'')
            fAppendable.append('\'');
          fAppendable.append(vC);
        }
        fAppendable.append('\'');
        fPreviousIsQuote = true;
      } else {
        fAppendable.append(pName);
        fPreviousIsQuote = false;
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected boolean isEscapingNeeded(CharSequence pName) {
    int l = pName.length();
    for (int i = 0; i < l; i++) {
      if (!CdmParser.isNameChar(pName.charAt(i)))
        return true;
    }
    return false;
  }

  @Override
  public void startObject(CharSequence pName) {
    try {
      writeName(pName);
      fAppendable.append('(');
      // No separator is needed after a bracket, so the flag is cleared; the other bracket methods
      // do the same.
      fPreviousIsQuote = false;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void endObject() {
    try {
      fAppendable.append(')');
      fPreviousIsQuote = false;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void startArray(CharSequence pName) {
    try {
      writeName(pName);
      fAppendable.append('*');
      fPreviousIsQuote = false;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void endArray() {
    try {
      fAppendable.append('-');
      fPreviousIsQuote = false;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
