package eu.velvevo.commons.util.collections;

/**
 * Prédicat sur une entrée.
 */
public interface IPredicate<E>
{

  /** Prédicat acceptant toute entrée. */
  IPredicate<?> PREDICATE_TRUE = pEntry -> true;

  boolean match(E pEntry);
}
