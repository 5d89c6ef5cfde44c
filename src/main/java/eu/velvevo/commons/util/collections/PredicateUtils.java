package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PredicateUtils {

  /**
   * Conjunction of the predicates it holds; being an ArrayList, it is built and edited with the
   * usual list methods.
   */
  public static class PredicateAnd<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateAnd() {
      super();
    }

    public PredicateAnd(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateAnd(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    /**
     * Children are checked in list order and evaluation stops at the first false. With no children
     * the result is true.
     */
    @Override
    public boolean match(@NotNull E pEntry) {
      for (IPredicate<E> v : this) {
        if (!v.match(pEntry)) return false;
      }
      return true;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("AND(");
      for (final IPredicate<E> v : this) {
        sb.append(v);
        sb.append(", ");
      }
      // Drops the trailing ", " after the last child; an empty list prints as AND().
      if (!isEmpty()) {
        sb.setLength(sb.length() - 2);
      }
      sb.append(")");
      return sb.toString();
    }
  }


  /**
   * Disjunction of the predicates it holds, built and edited with the usual list methods.
   */
  public static class PredicateOr<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateOr() {
      super();
    }

    public PredicateOr(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateOr(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    @Override
    public boolean match(@NotNull E pEntry) {
      // An empty OR matches every entry, like an empty AND; otherwise evaluation stops at the
      // first true child.
      if (isEmpty()) return true;
      for (IPredicate<E> v : this) {
        if (v.match(pEntry)) return true;
      }
      return false;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("OR(");
      for (final IPredicate<E> v : this) {
        sb.append(v);
        sb.append(", ");
      }
      if (!isEmpty()) {
        sb.setLength(sb.length() - 2);
      }
      sb.append(")");
      return sb.toString();
    }
  }

  /**
   * Negation of one sub-predicate, which may also be set after construction.
   */
  public static class PredicateNot<E> implements IPredicate<E> {

    protected IPredicate<E> fSubPredicate;

    public PredicateNot() {
    }

    public PredicateNot(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    public IPredicate<E> getSubPredicate() {
      return fSubPredicate;
    }

    public void setSubPredicate(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    @Override
    public boolean match(@NotNull E pEntry) {
      // With no sub-predicate nothing matches.
      if (fSubPredicate == null) return false;
      return !fSubPredicate.match(pEntry);
    }

    @Override
    public String toString() {
      return "NOT(" + fSubPredicate + ")";
    }
  }

  /**
   * Méthode utilitaire qui ajoute un nouveau critère de type OR dans un critère
   */
  public static <E> IPredicate<E> or(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    // Null on either side returns the other one, so a condition can be built up starting from
    // null. When pCurrent is already a PredicateOr, pNew is appended to that same instance, so the
    // caller's object is modified; otherwise a new two-element OR is returned.
    if (pCurrent == null) {
      return pNew;
    } else if (pNew == null) {
      return pCurrent;
    } else {
      if (pCurrent instanceof PredicateOr) {
        ((PredicateOr<E>) pCurrent).add(pNew);
        return pCurrent;
      } else {
        final PredicateOr<E> vOr = new PredicateOr<>();
        vOr.add(pCurrent);
        vOr.add(pNew);
        return vOr;
      }
    }
  }

  /**
   * Méthode utilitaire qui ajoute un nouveau critère de type AND dans un critère
   */
  public static <E> IPredicate<E> and(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    // Null on either side returns the other one. When pCurrent is already a PredicateAnd, pNew is
    // appended to that same instance; otherwise a new two-element AND is returned.
    if (pCurrent == null) {
      return pNew;
    } else if (pNew == null) {
      return pCurrent;
    } else {
      if (pCurrent instanceof PredicateAnd) {
        ((PredicateAnd<E>) pCurrent).add(pNew);
        return pCurrent;
      } else {
        final PredicateAnd<E> vAnd = new PredicateAnd<>();
        vAnd.add(pCurrent);
        vAnd.add(pNew);
        return vAnd;
      }
    }
  }

  /**
   * Aide au parsing : eat les white spaces (espace ou tabulation)
   */
  public static final void eatWhiteSpace(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // Only space and tab are skipped; line breaks stop the cursor, which ends on the first other
    // character or at pEnd.
    char c;
    while (pCursor.fValue < pEnd && ((c = pCs.charAt(pCursor.fValue)) == ' ' || c == '\t')) {
      ++pCursor.fValue;
    }
  }

  /**
   * Aide au parsing : retourne la chaîne correspondant à un mot (lettres, chiffres ou '_'). Si aucun mot détecté : retourne ""
   */
  public static final CharSequence getWord(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // Accepts only ASCII letters, digits and '_'. When the first character does not qualify, the
    // cursor is left unchanged.
    final int vStart = pCursor.fValue;
    char c;
    while (pCursor.fValue < pEnd
        && ((c = pCs.charAt(pCursor.fValue)) >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c == '_')) {
      ++pCursor.fValue;
    }
    return vStart < pCursor.fValue ? pCs.subSequence(vStart, pCursor.fValue) : "";
  }

  /**
   * Aide au parsing : retourne les caractères jusqu'au prochain espace ou tabulation. Si aucun : retourne ""
   */
  public static final CharSequence getChars(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // The cursor stops on the space or tab that ends the run, not after it.
    final int vStart = pCursor.fValue;
    char c;
    while (pCursor.fValue < pEnd
        && ((c = pCs.charAt(pCursor.fValue)) != ' ' && c != '\t')) {
      ++pCursor.fValue;
    }
    return vStart < pCursor.fValue ? pCs.subSequence(vStart, pCursor.fValue) : "";
  }

  /**
   * Aide au parsing : retourne la liste des paramètres d'une fonction. Si le caractère courant n'est pas "(" : retourne null.
   */
  public static final List<CharSequence> getParams(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // Parameters are split on ',' and the first ')' ends the list, so parentheses inside a
    // parameter are not counted. Example: at "(a , b)x" returns [a, b] and leaves the cursor on
    // 'x'; "()" gives one empty parameter.
    if (pCursor.fValue < pEnd && pCs.charAt(pCursor.fValue) == '(') {
      ++pCursor.fValue;
      final List<CharSequence> vParams = new ArrayList<>();
      int vStart = pCursor.fValue;
      char c;
      while (pCursor.fValue < pEnd) {
        c = pCs.charAt(pCursor.fValue);
        if (c == ',') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          vStart = pCursor.fValue + 1;
        } else if (c == ')') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          ++pCursor.fValue;
          return vParams;
        }
        ++pCursor.fValue;
      }
      // Reaching pEnd without ')' is an error; null is kept for the case where no '(' is present.
      throw new ScException("Expression not well formed : function not ended by ')': " + pCs);
    }
    return null;
  }

  /**
   * Strips spaces and tabs at both ends of the range from pStart to pEnd; a range made only of
   * blanks gives an empty sequence.
   */
  public static final CharSequence trimSpaces(CharSequence pCs, int pStart, int pEnd) {
    while (pStart < pEnd) {
      char vC = pCs.charAt(pStart);
      if ((vC == ' ') || (vC == '\t')) {
        ++pStart;
      } else {
        break;
      }
    }
    while (pStart < pEnd) {
      char vC = pCs.charAt(pEnd - 1);
      if ((vC == ' ') || (vC == '\t')) {
        --pEnd;
      } else {
        break;
      }
    }
    return pCs.subSequence(pStart, pEnd);
  }

  /**
   * Aide au parsing : retourne la chaîne littérale qui commence à la position courante et se termine par pEndMark. Le caractère ^ échappe le
   * caractère qui le suit. Lève une ScException si la chaîne n'est pas terminée.
   */
  public static final CharSequence getString(final char pEndMark, CharSequence pCs, MutableInt pCursor, int pEndCs) {
    // Without any '^' the result is a subSequence of pCs; the first '^' switches to a
    // StringBuilder that collects the unescaped rest. Example with end mark ')': at "ab^)c)d"
    // returns "ab)c" and leaves the cursor on 'd'.
    final int vStart = pCursor.fValue;
    int vOffset = vStart;
    for (; vOffset < pEndCs; ++vOffset) {
      char vC = pCs.charAt(vOffset);
      if (vC == pEndMark) {
        pCursor.fValue = vOffset + 1;
        return pCs.subSequence(vStart, vOffset);
      } else if (vC == '^') { // On rencontre ^ : on charge un nouveau buffer et on le traite
        StringBuilder vBuf = new StringBuilder(pEndCs - vStart); // Buffer pouvant contenir toute la fin de la chaîne
        vBuf.append(pCs, vStart, vOffset);
        ++vOffset;
        // A '^' as the last character has nothing to escape, so the literal cannot be closed.
        if (vOffset >= pEndCs) throw new ScException("Unterminated string literal");
        vBuf.append(pCs.charAt(vOffset));
        ++vOffset;
        while (vOffset < pEndCs) {
          vC = pCs.charAt(vOffset);
          if (vC == pEndMark) {
            pCursor.fValue = vOffset + 1;
            return vBuf;
          }
          if (vC == '^') {
            ++vOffset;
            if (vOffset >= pEndCs) throw new ScException("Unterminated string literal");
            vC = pCs.charAt(vOffset);
          }
          vBuf.append(vC);
          ++vOffset;
        }
        throw new ScException("Unterminated string literal");
      }
    }
    // Fin atteinte sans trouver la marque de fin
    throw new ScException("Unterminated string literal");
  }

  /**
   * Aide au parsing : retourne la chaîne correspondant à un paramètre. Si aucun paramètre : retourne null
   */
  public static final CharSequence getStringParam(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // The literal runs to the first unescaped ')'; a ')' inside the parameter must be written
    // "^)".
    if (pCursor.fValue < pEnd && pCs.charAt(pCursor.fValue) == '(') {
      ++pCursor.fValue;
      return getString(')', pCs, pCursor, pEnd);
    }
    return null;
  }
}
