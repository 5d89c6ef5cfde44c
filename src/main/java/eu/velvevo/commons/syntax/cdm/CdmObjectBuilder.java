package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Implémentation de ICdmHandler qui assemble l'objet résultant.
 * 
 * Il est possible de subclasser cette classe pour changer les implémentations des conteneurs utilisés.
 */
public class CdmObjectBuilder implements ICdmHandler {

  /** Parse un String en CDM, créé l'objet résultant et le renvoie. */
  public static Object parseCdm(@Nullable CharSequence pCdm) {
    // A null input yields null without touching the pool; an empty input still goes through the
    // parser.
    if(pCdm == null) return null;
    CdmParser vParser = CdmParser.getPooledParser();
    CdmObjectBuilder vObjBuilder = new CdmObjectBuilder();
    vParser.parse(pCdm, vObjBuilder);
    // The parser goes back to the pool only after a normal return, so one that throws during parse
    // is simply dropped.
    CdmParser.freePooledParser(vParser);
    return vObjBuilder.getBuildedObject();
  }

  /** Teste si pCdm commence par un "{" ou "[" (espaces et tabulations ignorés), auquel cas c'est considéré comme du JSON
   * 
   * @param pCdm
   * @return parseCdm(pCdm) ou new JsonParser().parseValue(pCdm)
   */
  public static Object parseCdmOrJson(CharSequence pCdm) {
    // Null, empty or whitespace-only input gives null, where parseCdm on "  " would give whatever
    // the parser produces for it.
    if(pCdm == null || pCdm.length() == 0) return null;
    int vIdx = 0;
    char vC = pCdm.charAt(vIdx);
    while(vC == ' ' || vC == '\t') {
      if(++vIdx >= pCdm.length()) return null;
      vC = pCdm.charAt(vIdx);
    }
    // Only spaces and tabs are skipped, so a leading newline before '{' sends the text to the CDM
    // parser.
    if(vC == '{' || vC == '[') return new JsonParser().parseValue(pCdm);
    return parseCdm(pCdm);
  }

  protected Object fCurrentObject = null;
  protected List<Object> fStack = new ArrayList<>();

  /** L'objet résultant de l'assemblage.
   * 
   * @return Map si CDM à objets
   * @return List si CDM à tableaux
   * @return String ou autre si CDM à valeur seule (ex "'bob'")
   */
  public Object getBuildedObject() {
    return fCurrentObject;
  }

  /** Remet l'objet résultant à null. */
  public void reset() {
    fCurrentObject = null;
    fStack.clear();
  }

  @Override
  public void property(CharSequence pName, Object pValue) {
    // The first property creates the root container: a null name means a bare root value, an empty
    // name means array items, and any other name means an object.
    if(fCurrentObject == null) {
      if(pName == null) {
        fCurrentObject = pValue;
        return;
      } else if(pName.length() == 0) fCurrentObject = createArray();
      else fCurrentObject = createObject();
    }
    // CharSequence values are converted to String because the parser hands out segments it reuses
    // and overwrites on the next value.
    if(pValue instanceof CharSequence) addObj(pName, pValue.toString());
    else addObj(pName, pValue);
  }

  @Override
  public void startObject(CharSequence pName) {
    // The parent is pushed before the child becomes current, so endObject/endArray can restore it.
    if(fCurrentObject != null) {
      fStack.add(fCurrentObject);
      Object vNewObj = createObject();
      addObj(pName, vNewObj);
      fCurrentObject = vNewObj;
    } else if(pName.length() == 0) fCurrentObject = createObject();
    else { // CDM malformé
      fCurrentObject = createObject();
      // A named container with no root opened yet gets an implicit root object, then recurses; the
      // second call takes the first branch since fCurrentObject is now set.
      startObject(pName); // Objet à la racine
    }
  }

  @Override
  public void endObject() {
    // Extra closings are ignored here; the parser already throws on an unmatched ')' or '-'.
    if(fStack.size() == 0) return; // CDM malformé
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }
  
  @Override
  public void startArray(CharSequence pName) {
    if(fCurrentObject != null) {
      fStack.add(fCurrentObject);
      Object vNewArray = createArray();
      addObj(pName, vNewArray);
      fCurrentObject = vNewArray;
    } else if(pName.length() == 0) fCurrentObject = createArray();
    else { // CDM malformé
      fCurrentObject = createObject();
      startArray(pName); // Objet à la racine
    }
  }

  @Override
  public void endArray() {
    if(fStack.size() == 0) return; // CDM malformé
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }

  protected void addObj(CharSequence pName, Object pNewObj) {
    // Anything that is not a Map is treated as a List; the name is ignored for arrays.
    if(fCurrentObject instanceof Map) ((Map)fCurrentObject).put(pName.toString(), pNewObj);
    else ((List)fCurrentObject).add(pNewObj);
  }
  
  /** @return un new LinkedHashMap */
  protected Map<String, Object> createObject() {
    return new LinkedHashMap<String, Object>();
  }
  
  /** @return un new ArrayList */
  protected List<Object> createArray() {
    return new ArrayList<>();
  }
}
