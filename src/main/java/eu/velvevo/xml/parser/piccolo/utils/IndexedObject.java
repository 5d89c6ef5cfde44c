package eu.velvevo.xml.parser.piccolo.utils;

/**
 * Index associé à un objet.
 */
public interface IndexedObject
{

  /**
   * Index and object are set separately; neither setter touches the other.
   */
  int getIndex();

  void setIndex(int pIndex);

  Object getObject();

  void setObject(Object pObject);
}
