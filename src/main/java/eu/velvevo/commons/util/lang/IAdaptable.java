package eu.velvevo.commons.util.lang;

/**
 * Objet pouvant être adapté à une autre interface.
 */
public interface IAdaptable
{

  /**
   * @return l'adaptation de cet objet à pInterface, null si aucune.
   */
  <T> T getAdapted(Class<T> pInterface);
}
