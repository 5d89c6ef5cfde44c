package eu.velvevo.commons.syntax.cdm;

/**
 * Reçoit les événements d'un parseur CDM.
 */
public interface ICdmHandler
{

  /** Une valeur ; pName est null pour une valeur racine. */
  void property(CharSequence pName, Object pValue);

  void startObject(CharSequence pName);

  void startArray(CharSequence pName);

  void endObject();

  void endArray();
}
