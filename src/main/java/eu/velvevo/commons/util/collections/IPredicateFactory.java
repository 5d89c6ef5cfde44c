package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;

/**
 * Compile un prédicat à partir d'une expression.
 */
public interface IPredicateFactory<E>
{

  /**
   * Compile l'expression pExp depuis pOffset jusqu'à pEnd ; pOffset est avancé après ce qui est lu.
   */
  IPredicate<E> compilePredicate(CharSequence pExp, MutableInt pOffset, int pEnd);
}
