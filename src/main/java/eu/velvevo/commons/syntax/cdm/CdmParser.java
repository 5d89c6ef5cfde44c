package eu.velvevo.commons.syntax.cdm;

import com.velvevo.s.fw.utils.CharSeqSegment;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;

/** Simple parseur en CDM.
 * 
 * "Compact Data Model", format simple et réduit, équivalent à JSON.
 * 
 * Le parseur CdmParser utilise un système simple de "curseurs" sur le CharSequence initial (en fait un CharSeqSegment). Il s'agit simplement d'indicateurs
 * que l'on glisse sur la chaîne d'origine pour pointer les positions intéressantes (nom de l'attribut courant, qui peut être juste un index, et début de la
 * valeur courante). Pour parser une valeur, ou juste sauter du nom à la valeur, ou changer de nom courant, on fait avancer les curseurs.
 * 
 * CdmParser utilise deux sous classes Name et Value, elles mêmes des CharSeqSegment, pour gérer le CharSequence courant et les deux curseurs. Il faut
 * appeler setSource() sur les changements de chaîne d'origine.
 * 
 * CdmParser est réutilisable, cad qu'il peut parser autant de chaînes que l'on veut. Les instances sont également poolables, cf getPooledParser() et
 * freePooledParser().
 * 
 * Cette implémentation ne fait pas de validation particulière, si ce n'est sur les parentheses ouvrantes et fermantes et sur les * et - au sujet desquels
 * elle refusera toute incohérence (un ) ou un - en trop, ou une fermeture manquante, partira en erreur).
 * 
 * Cette implémentation supporte l'escape de la simple côte en la doublant, ex 'It''s alright !'
 */
public class CdmParser implements ICdmParser {

  /**
   * Shared pool guarded by its own monitor; parsers inside it must hold no source.
   */
  protected static ArrayList<CdmParser> sPool = new ArrayList<>();

  public static CdmParser getPooledParser() {
    synchronized (sPool) {
      int vL = sPool.size();
      if(vL > 0) return sPool.remove(vL - 1);
    }
    // Created outside the lock, since a new instance needs no pool state.
    return new CdmParser();
  }

  public static void freePooledParser(CdmParser pParser) {
    synchronized (sPool) {
      // Dropping the source releases the reference to the parsed text before the instance is
      // reused.
      pParser.setSource(null);
      sPool.add(pParser);
    }
  }

  /** Sous classe de CdmParser qui gère la lecture des noms et ranges les objets/liste en attente de clode, i.e les parentheses ouvrantes et les étoiles *.
   */
  public static class Name extends CharSeqSegment {
    protected int fNextWord = 0;
    /**
     * Two ints per open container, type then start offset; depth is size/2, and the type sits at
     * size-2.
     */
    protected HIntArrayList fObjectStack = new HIntArrayList(9); // Pile des couples (type, offset) des conteneurs ouverts :
                                                                 // 4 = '(' objet, 64 = '*' tableau

    /** fSubstitute of a root value !! (null). */
    protected static final Object NULL_VALUE = new Object();

    protected Object fSubstitute = null;
    protected Value fEscapedName;

    @Override
    public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
      super.reset(pSubCharSeq, pStart, pEnd);
      fObjectStack.clear();
      fSubstitute = null;
      if(fEscapedName != null) fEscapedName.reset(pSubCharSeq, pStart, pEnd);
    }

    /** CdmParser utilise la même instance de CharSeq tout au long du parsage d'un CharSequence, et l'assigne à la valeur parsée. Mais ceci n'est pas possible
     * dans le cas d'un nom echappé "'foo ''bar'' baz'" car la valeur est alors "foo 'bar' baz" alors que le fSubCharSeq reste "foo ''bar'' baz". Dans ce cas le
     * CharSeq est assigné à fSubstitute a la place.
     * 
     * @return fSubstitute s'il existe, "this" sinon */
    public CharSequence getName() {
      return fSubstitute instanceof CharSequence ? (CharSequence)fSubstitute : this;
    }

    /** Identifie le prochain élément de la chaîne CDM. On met à jour fNextWord, le curseur de début du segment suivant.
     * 
     * @return 2 fin du CDM
     * @return 4 ouverture d'un objet (identifié par '(')
     * @return 8 fin d'un objet (identifié par ')')
     * @return 16 valeur à parser (après ' ou !)
     * @return 64 ouverture d'un tableau (identifié par '*')
     * @return 128 fin d'un tableau (identifié par '-') */
    protected int searchNextName() {
      fSubstitute = null;
      int vLen = fSubCharSeq.length();
      int vEscapedStart = fStart;
      fLength = 0;
      while(fStart < vLen) {
        char vChar = fSubCharSeq.charAt(fStart);
        if(vChar == ')') {
          fNextWord = fStart + 1;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) throw new ScException("Parsing CDM failed, too many ) : " + fSubCharSeq);
          fLength = 0;
          // Pops offset then type, the reverse of the push order; fStart goes back to where the
          // closed container's name began.
          fStart = fObjectStack.removeInt(--vStackLen);
          if(fObjectStack.removeInt(--vStackLen) != 4) throw new ScException("CDM not well formed : " + fSubCharSeq);
          return 8;
        } else if(vChar == '(') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(4);
          fObjectStack.addInt(fStart);
          return 4;
        } else if(vChar == '\'' || vChar == '!') { // Dans un tableau : valeur sans nom. Sinon : nom échappé
          // Inside an array a quote or '!' starts an unnamed item; elsewhere a quote opens an
          // escaped name, e.g. 'a b'(.
          if(isInArray()) {
            fNextWord = fStart + 1;
            fLength = 0;
            return 16;
          }
          // Valeur avec escape, impossible de savoir si c'est une vraie valeur ou un nom sans être dans un objet (cad hors de parentheses) ou un tableau
          vEscapedStart = fStart;
          fSubstitute = getEscapedName().parseValue(fStart + 1); // +1 pour passer le guillement
          if(fSubstitute == null) fSubstitute = NULL_VALUE;
          fNextWord = getEscapedName().fNextWord; // On bouge fNextWord apres le parsage de la valeur
          fLength = 0;
          fStart = fNextWord;
          // Breaking out of the loop lets the code below find what follows the escaped name, such
          // as '(' or '*'.
          break; // On fait le reste du test, car la fin du nom peut être marquée par une parenthese ouvrante ou une étoile par exemple,
                 // rien à voir avec les quotes
        } else if(vChar == '*') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(64);
          fObjectStack.addInt(fStart);
          return 64;
        } else if(vChar == '-') {
          fNextWord = fStart + 1;
          fLength = 0;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) throw new ScException("Parsing CDM failed, too many - : " + fSubCharSeq);
          fStart = fObjectStack.removeInt(--vStackLen);
          if(fObjectStack.removeInt(--vStackLen) != 64) throw new ScException("CDM not well formed : " + fSubCharSeq);
          return 128;
        } else if(!isNameChar(vChar)) fStart++; // si c'est un caractère pas autorisé dans les noms, ignoré
        else break;
      }
      if(fStart < vLen) {
        if(fSubstitute == null) { // Si pas de substitution, le nom n'est pas escapé et on peut chercher sa longueur
          // Nom non vide trouvé
          int vEnd = fStart + 1;
          while(vEnd < vLen && isNameChar(fSubCharSeq.charAt(vEnd))) vEnd++;
          fLength = vEnd - fStart;
          fNextWord = vEnd;
        } else fStart = vEscapedStart; // Un nom échappé commence à sa quote
        // After the name, separators are skipped until the marker that says what the name
        // introduces.
        if(fNextWord < vLen) {
          // Nom suivi par un '(' ?
          while(fNextWord < vLen) {
            char vChar = fSubCharSeq.charAt(fNextWord);
            if(vChar == '(') {
              fNextWord++;
              fObjectStack.addInt(4);
              fObjectStack.addInt(fStart);
              return 4;
            } else if(vChar == '*') {
              fNextWord++;
              fObjectStack.addInt(64);
              fObjectStack.addInt(fStart);
              return 64;
            } else if(vChar == '\'' || vChar == '!') {
              fNextWord++;
              return 16;
            } else if(isNameChar(vChar)) throw new ScException("Character '" + vChar + "' not allowed at offset " + fNextWord + " : " + fSubCharSeq);
            else fNextWord++;
          }
        }
        // ==> Exception : nom sans valeur ni objet ou tableau qui suit
        throw new ScException("Characters not allowed at the end : " + fSubCharSeq);
      }
      // Pas d'attribut trouvé, on cherche à cloturer le truc
      if(fObjectStack.size() != 0) throw new ScException("Parsing CDM failed, not enough ): " + fSubCharSeq);
      else return 2;
    }

    /** Dépile le dernier objet ou tableau ouvert si pIsObject, et replace fNextWord au début du nom courant.
     * 
     * @param pIsObject */
    protected void rewindBeforeCurrName(boolean pIsObject) {
      if(pIsObject) {
        // Drops the pair pushed for the current '(' or '*', offset first.
        int vSize = fObjectStack.size() - 1;
        fObjectStack.removeInt(vSize--);
        fObjectStack.removeInt(vSize);
      }
      fNextWord = getStart();
    }

    /** Si le dernier conteneur ouvert est un tableau (et non un objet), on renvoie vrai. */
    protected boolean isInArray() {
      int vSize = fObjectStack.size();
      if(vSize == 0) return false;
      // Assumes the stack always holds whole pairs, so size-2 is the type of the innermost
      // container.
      return fObjectStack.getInt(vSize - 2) == 64;
    }

    public Value getEscapedName() {
      if(fEscapedName == null) {
        fEscapedName = new Value();
        // Lazily created over the same source; reset() keeps it in sync afterwards.
        fEscapedName.reset(fSubCharSeq, fStart, fStart + fLength);
      }
      return fEscapedName;
    }
    
    public boolean isRoot() {
      return fObjectStack.size() == 0;
    }    
  }

  public static class Value extends CharSeqSegment {
    protected int fNextWord = 0;
    protected StringBuilder fUnescapedValue = new StringBuilder();

    /** Calcule le prochain segment primitive. */
    protected Object parseValue(int pStart) {
      fStart = pStart;
      fLength = 0;
      int vLen = fSubCharSeq.length();
      int vEnd = fStart;
      // Primitive sans escape (pas de quotes)
      if(fSubCharSeq.charAt(fStart - 1) == '!') {
        while(vEnd < vLen) {
          if(fSubCharSeq.charAt(vEnd) == '!') {
            fNextWord = vEnd + 1;
            fLength = vEnd - fStart;
            // "!!" gives null, "!T!" and "!F!" give the booleans, and anything else is handed to
            // JsonParser as a number, e.g. "!42!".
            if(fLength == 0) return null; // "!!" : valeur nulle
            else {
              if(fLength == 1) {
                char vTypeChar = fSubCharSeq.charAt(fStart);
                if(vTypeChar == 'T') return Boolean.TRUE;
                else if(vTypeChar == 'F') return Boolean.FALSE; // un seul caractère à true ou false
              }
              return JsonParser.parseJsonNumber(toString());
            }
          }
          vEnd++;
        }
      } else {
        // Primitive avec escape (cotes simples doubles)
        boolean vUseUnescapedValue = false;
        while(vEnd < vLen) {
          char vChar = fSubCharSeq.charAt(vEnd);
          switch (vChar) {
          case '\'':
            // A lone quote ends the value; a doubled one is an escaped quote, e.g. 'It''s' gives
            // It's.
            if(vEnd + 1 >= vLen || fSubCharSeq.charAt(vEnd + 1) != vChar) {
              fNextWord = vEnd + 1; // si '' alors on passe au caractère d'apres. Sinon c'est la fin de la valeur.
              fLength = vEnd - fStart;
              // Without escapes the value is this segment itself, valid only until the next parse;
              // with escapes it is the shared buffer, equally short-lived.
              return vUseUnescapedValue ? fUnescapedValue : this;
            }
            if(!vUseUnescapedValue) {
              vUseUnescapedValue = true;
              fUnescapedValue.setLength(0);
              // On the first escape, copies the text so far; the loop then appends one quote per
              // pair and skips the second.
              fUnescapedValue.append(fSubCharSeq, fStart, vEnd);
            }
            vEnd++;
            break;
          default:
            break;
          }
          if(vUseUnescapedValue) fUnescapedValue.append(vChar);
          vEnd++;
        }
      }
      // Reached when the closing '!' or quote is missing.
      throw new ScException("Parsing CDM failed : " + fSubCharSeq);
    }
  }

  protected Name fCurrName = new Name(); // Contient le nom de la propriété courante
  protected Value fValueParser = new Value();
  /**
   * Status codes match searchNextName: 1 before start, 32 after an error.
   */
  protected int fCurrStatus = 1;
  protected Object fCurrValue = null;

  @Override
  public void parse(CharSequence pSeq, ICdmHandler pHandler) {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    try {
      loop: for(;;) {
        switch (fCurrName.searchNextName()) {
        case 16: // valeur
          Object vVal = fValueParser.parseValue(fCurrName.fNextWord);
          pHandler.property(fCurrName.getName(), vVal);
          // Name scanning resumes after the value's closing delimiter.
          fCurrName.setStart(fValueParser.fNextWord);
          break;
        case 4: // '('
          pHandler.startObject(fCurrName.getName());
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case 64: // '*'
          pHandler.startArray(fCurrName.getName());
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case 8: // ')'
          pHandler.endObject();
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case 128: // '-'
          pHandler.endArray();
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case 2: // fin du CDM
          break loop;
        case 32:
          throw new ScException("Parsing CDM failed : " + pSeq);
        }
      }
      // A root made only of an escaped string leaves the value in fSubstitute, and no property
      // event is raised for it, so it is delivered here.
      Object vRoot = fCurrName.fSubstitute;
      if(fCurrName.isRoot() && vRoot != null) pHandler.property(null, vRoot == Name.NULL_VALUE ? null : vRoot instanceof CharSequence ? vRoot.toString() : vRoot); // Root value with escape :
                                                                                                                         // "'bob '' w'"
    } finally {
      // Always detaches the source, even after an exception, so the parser keeps no reference to
      // the text.
      fCurrName.reset(null, 0, 0);
      fValueParser.reset(null, 0, 0);
    }
  }

  @Override
  public void setSource(CharSequence pSeq) {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    fCurrStatus = 1;
    fCurrValue = null;
  }

  @Override
  public CharSequence getSource() {
    return fCurrName.getSubCharSequence();
  }

  @Override
  public int gotoNextSiblingData() {
    try {
      switch (fCurrStatus) {
      case 4:
        // Skips the whole subtree of the open object, landing just after its ')', and leaves its
        // depth.
        int vEnd = seekEndObject(fCurrName.fNextWord);
        fCurrName.rewindBeforeCurrName(true);
        nextData(vEnd);
        break;
      case 64:
        vEnd = seekEndArray(fCurrName.fNextWord);
        fCurrName.rewindBeforeCurrName(true);
        nextData(vEnd);
        break;
      case 8:
      case 128:
        nextData(fCurrName.fNextWord);
        break;
      case 16:
        nextData(fValueParser.fNextWord);
        break;
      default:
        throw new ScException("CDM parser : gotoNextSiblingData() not allowed in this context.");
      }
      return fCurrStatus;
    } catch (RuntimeException e) {
      // Any failure leaves the parser in status 32, where only setSource recovers.
      fCurrStatus = 32;
      throw e;
    }
  }

  @Override
  public int gotoFirstChildData() {
    try {
      switch (fCurrStatus) {
      case 4:
      case 64:
        nextData(fCurrName.fNextWord);
        break;
      case 1:
        nextData(0);
        break;
      default:
        throw new ScException("CDM parser : gotoFirstChildData() not allowed in this context.");
      }
      return fCurrStatus;
    } catch (Exception e) {
      fCurrStatus = 32;
      throw e;
    }
  }

  @Override
  public int gotoNextData() {
    try {
      switch (fCurrStatus) {
      case 1:
        nextData(0);
        break;
      case 8:
      case 128:
      case 4:
      case 64:
        nextData(fCurrName.fNextWord);
        break;
      case 16:
        nextData(fValueParser.fNextWord);
        break;
      default:
        throw new ScException("CDM parser : no more data.");
      }
      return fCurrStatus;
    } catch (RuntimeException e) {
      fCurrStatus = 32;
      throw e;
    }
  }

  @Override
  public int gotoEnd() {
    try {
      int vStackLen = fCurrName.fObjectStack.size();
      if(vStackLen == 0) throw new ScException("CDM parser : gotoParentData() not allowed in root context.");
      // On seek la fin de la collection en cours, celle du haut de la pile
      int vFrom;
      switch (fCurrStatus) {
      case 128:
      case 8:
      case 4:
      case 64:
        vFrom = fCurrName.fNextWord;
        break;
      case 16:
        vFrom = fValueParser.fNextWord;
        break;
      default:
        throw new ScException("CDM parser : gotoEnd() not allowed in this context.");
      }
      int vType = fCurrName.fObjectStack.getInt(vStackLen - 2);
      fCurrName.fNextWord = vType == 4 ? seekEndObject(vFrom) : seekEndArray(vFrom);
      // On remonte au niveau du conteneur parent
      fCurrName.setSegment(fCurrName.fObjectStack.removeInt(--vStackLen), 0);
      fCurrName.fObjectStack.removeInt(--vStackLen);
      fCurrStatus = vType == 4 ? 8 : 128;
      return fCurrStatus;
    } catch (RuntimeException e) {
      fCurrStatus = 32;
      throw e;
    }
  }

  /** Ne peut être appellé que si le curseur est juste après un ( ou * ou sur une valeur
   * 
   * @throws RuntimeException si pas dans les conditions requises */
  @Override
  public void rewindBeforeCurrentData() {
    try {
      switch (fCurrStatus) {
      case 4:
      case 64:
        fCurrName.rewindBeforeCurrName(true);
        break;
      case 16:
        // Makes the next navigation re-read from the start of the current name, so the value is
        // read again.
        fValueParser.fNextWord = fCurrName.getStart();
        break;
      default:
        throw new ScException("CDM parser : revertBeforeCurrentData not allowed.");
      }
    } catch (RuntimeException e) {
      fCurrStatus = 32;
      throw e;
    }
  }

  @Override
  public CharSequence getCurrName() {
    return fCurrName.getName();
  }

  @Override
  public int getCurrStatus() {
    return fCurrStatus;
  }

  @Override
  public Object getCurrValue() {
    return fCurrValue;
  }

  @Override
  public int getCurrDepth() {
    // Each open container takes two stack entries.
    return fCurrName.fObjectStack.size() / 2;
  }

  @Override
  public int getCurrOffset() {
    switch (fCurrStatus) {
    case 2:
    case 32:
    case 4:
    case 64:
    case 8:
    case 128:
      return fCurrName.fNextWord;
    case 16:
      return fValueParser.fNextWord;
    default:
      return 0;
    }
  }

  public boolean currNameEquals(CharSequence pName) {
    return HCharSeqUtil.equals(fCurrName.getName(), pName);
  }

  protected static boolean isNameChar(char pChar) {
    // Accepts the range '0' to 'z', which includes ':', ';', '<', '=', '>', '?', '@', '[', '\\',
    // ']', '^', '_' and '`'.
    return pChar > '/' && pChar < '{';
  }

  /** Place le curseur à pOffset, lit l'élément suivant et en fait le status courant. Si c'est une valeur, elle est parsée dans fCurrValue.
   * 
   * @param pOffset */
  protected void nextData(int pOffset) {
    fCurrName.setStart(pOffset);
    fCurrStatus = fCurrName.searchNextName();
    // Values are parsed eagerly; a returned segment or buffer stays valid only until the next
    // move.
    if(fCurrStatus == 16) fCurrValue = fValueParser.parseValue(fCurrName.fNextWord);
  }

  /** Détermine la position du caractère qui termine le tableau courant, en ignorant les tableaux imbriqués.
   * 
   * pOffset est la position juste après le '*' d'ouverture.
   * 
   * @param pOffset la position du caractère après le '*'
   * @return la position APRES le caractère de fermeture
   * @throws ScException si le '-' de fermeture n'est pas trouvé */
  protected int seekEndArray(int pOffset) {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    // The scan counts only '*' and '-', so parentheses inside the array do not affect depth.
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch (vC) {
      // Echapement
      case '\'':
        do {
          if(++vOffset >= vLen) break;
          vC = vSeq.charAt(vOffset);
          // A doubled quote inside a string is skipped as a pair so it does not end the string; an
          // unterminated string runs to the end and the scan then throws.
          if(vC == '\'' && vOffset + 1 < vLen && vSeq.charAt(vOffset + 1) == '\'') { // cote doublée : on saute la paire
            vOffset++;
            vC = '\0';
          }
        } while(vC != '\''); // Boucle tant qu'on n'a pas le cote unique de fermeture
        break;
      case '!': // Valeur sans escape, qui peut contenir un '-'
        while(++vOffset < vLen && vSeq.charAt(vOffset) != '!');
        break;
      case '*':
        vDeep++;
        break;
      case '-':
        if(vDeep == 0) return vOffset + 1; // On rend le caractère après la fin de la collection
        else vDeep--;
        break;
      }
    }
    throw new ScException("Parsing CDM failed, end array not found: " + vSeq);
  }

  /** Détermine la position du caractère qui termine l'objet courant, en ignorant les objets imbriqués.
   * 
   * pOffset est la position juste après le '(' d'ouverture.
   * 
   * @param pOffset la position du caractère après le '('
   * @return la position APRES le caractère de fermeture
   * @throws ScException si le ')' de fermeture n'est pas trouvé */
  protected int seekEndObject(int pOffset) {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    // The scan counts only '(' and ')'; quoted text is skipped the same way as in seekEndArray.
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch (vC) {
      // Echapement
      case '\'':
        do {
          if(++vOffset >= vLen) break;
          vC = vSeq.charAt(vOffset);
          if(vC == '\'' && vOffset + 1 < vLen && vSeq.charAt(vOffset + 1) == '\'') { // cote doublée : on saute la paire
            vOffset++;
            vC = '\0';
          }
        } while(vC != '\''); // Boucle tant qu'on n'a pas le cote unique de fermeture
        break;
      case '(':
        vDeep++;
        break;
      case ')':
        if(vDeep == 0) return vOffset + 1; // On rend le caractère après la fin de la collection
        else vDeep--;
        break;
      }
    }
    throw new ScException("Parsing CDM failed, end object not found: " + vSeq);
  }

}
