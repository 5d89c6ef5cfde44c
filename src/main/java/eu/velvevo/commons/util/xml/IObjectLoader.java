package eu.velvevo.commons.util.xml;

/**
 * Fragment SAX construisant un objet.
 */
public interface IObjectLoader<T> extends IFragmentSaxHandler
{

  /** @return l'objet construit par le fragment lu. */
  T getLoadedObject();
}
