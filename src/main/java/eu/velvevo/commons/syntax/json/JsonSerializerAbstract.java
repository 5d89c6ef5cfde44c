/*
 * Supplies the parts of IJsonSerializer that can be built from a few primitives. Whole arrays,
 * collections and maps are written as startArray or startObject, then one val call per element,
 * then the matching end call. val picks the writer for any object by its runtime type. The
 * primitive number overloads box their argument and hand it to valNumber(Number), so a subclass
 * that overrides only that overload still serves every numeric call. The leaf calls (key,
 * valString, valNull, valBoolean, the start and end calls) and any nesting state come from the
 * subclass.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.CharSeq;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Collection;
import java.util.Map;

public abstract class JsonSerializerAbstract implements IJsonSerializer {

    /*
     * ======================= IJsonSerializer
     */

    @Override
    public IJsonSerializer valStringOrNull(Object pValue) {
        // A null goes to valNull and becomes the JSON null literal, whereas
        // JsonSerializer.valString would write an empty string for it.
        if (pValue == null) {
            valNull();
        } else {
            valString(pValue);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNumber(double pDouble) {
        valNumber(Double.valueOf(pDouble));
        return this;
    }

    @Override
    public IJsonSerializer valNumber(int pInt) {
        valNumber(Integer.valueOf(pInt));
        return this;
    }

    @Override
    public IJsonSerializer valNumber(long pLong) {
        valNumber(Long.valueOf(pLong));
        return this;
    }

    @Override
    public IJsonSerializer valArray(Object[] pArray) {
        startArray();
        // Each element goes back through val, so nested arrays, maps and IJsonisable values are
        // dispatched by type at every level.
        for (Object vObject : pArray) {
            val(vObject);
        }
        endArray();
        return this;
    }

    @Override
    public IJsonSerializer valArray(Collection<?> pArray) {
        startArray();
        for (Object vObject : pArray) {
            val(vObject);
        }
        endArray();
        return this;
    }

    @Override
    public IJsonSerializer valObject(Map<?, ?> pObject) {
        startObject();
        for (Map.Entry<?, ?> vField : pObject.entrySet()) {
            // The key is the map key's toString, so keys 1 and "1" in one map both produce "1" and
            // both appear in the output.
            key(vField.getKey().toString());
            val(vField.getValue());
        }
        endObject();
        return this;
    }

    @Override
    public IJsonSerializer val(Object pObject) {
        // The tests run in this order, so an IJsonisable object writes itself through writeJson
        // even if it is also a Number, Collection or Map.
        if (pObject == null) {
            valNull();
        } else if (pObject instanceof IJsonisable) {
            ((IJsonisable) pObject).writeJson(this);
        } else if (pObject instanceof Boolean) {
            valBoolean(((Boolean) pObject).booleanValue());
        } else if (pObject instanceof Number) {
            valNumber((Number) pObject);
        } else if (pObject.getClass().isArray()) {
            // Vérifier si c'est un primitif ou un objet..
            Class vCompType = pObject.getClass().getComponentType();
            if (vCompType.isPrimitive()) {
                if (vCompType.equals(char.class)) {
                    // A char[] is written as one JSON string, not as an array of numbers:
                    // {'o','k'} gives "ok".
                    valString(new CharSeq((char[]) pObject, 0, ((char[]) pObject).length));
                } else {
                    startArray();
                    if (vCompType.equals(int.class)) {
                        int s = ((int[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((int[]) pObject)[i]);
                    } else if (vCompType.equals(long.class)) {
                        int s = ((long[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((long[]) pObject)[i]);
                    } else if (vCompType.equals(byte.class)) {
                        // byte and short elements widen to the int overload, and float elements
                        // widen to the double overload.
                        int s = ((byte[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((byte[]) pObject)[i]);
                    } else if (vCompType.equals(short.class)) {
                        int s = ((short[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((short[]) pObject)[i]);
                    } else if (vCompType.equals(float.class)) {
                        int s = ((float[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((float[]) pObject)[i]);
                    } else if (vCompType.equals(double.class)) {
                        int s = ((double[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valNumber(((double[]) pObject)[i]);
                    } else if (vCompType.equals(boolean.class)) {
                        int s = ((boolean[]) pObject).length;
                        for (int i = 0; i < s; i++)
                            valBoolean(((boolean[]) pObject)[i]);
                    }
                    endArray();
                }
            } else {
                // Arrays of objects, including arrays of primitive arrays such as int[][], are
                // handled by valArray, which calls val per element.
                valArray((Object[]) pObject);
            }
        } else if (pObject instanceof Collection) {
            valArray((Collection) pObject);
        } else if (pObject instanceof Map) {
            valObject((Map) pObject);
        } else {
            // Any other type is written as a JSON string built from its toString.
            valString(pObject);
        }
        return this;
    }

    @Override
    public Appendable getAppendable() {
        // This base class has no output target and returns null; JsonSerializer overrides this to
        // return its Appendable.
        return null;
    }

    @Override
    public boolean isRestrictASCIIChars() {
        return false;
    }

    @Override
    public void setRestrictASCIIChars(boolean pRestrictASCIIChars) {
        // Only false is accepted; asking for ASCII escaping throws ScException because this base
        // class does no escaping.
        if (pRestrictASCIIChars) {
            throw new ScException("Not implemented.");
        }
    }
}
