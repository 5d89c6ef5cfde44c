/*
 * Replays IJsonHandler events on an IJsonSerializer, one call per event, so a stream of parse
 * events can be written out again, for example as text through JsonSerializer. It keeps no state,
 * and the ordering rules are the wrapped serializer's.
 */
package eu.velvevo.commons.syntax.json;

import org.jetbrains.annotations.NotNull;

public class JsonSerializerHandler implements IJsonHandler {
    protected IJsonSerializer fSerializer;

    public JsonSerializerHandler(IJsonSerializer pSerializer) {
        fSerializer = pSerializer;
    }


    @Override
    public void startObject() {
        fSerializer.startObject();
    }

    @Override
    public void endObject() {
        fSerializer.endObject();
    }

    @Override
    public void startArray() {
        fSerializer.startArray();
    }

    @Override
    public void endArray() {
        fSerializer.endArray();
    }

    @Override
    public void setKey(@NotNull CharSequence pKey) {
        fSerializer.key(pKey);
    }

    @Override
    public void setString(@NotNull CharSequence pValue) {
        fSerializer.valString(pValue);
    }

    @Override
    public void setNumber(double pValue) {
        // This picks the narrowest exact overload. 3.0 passes the int test and is written as 3.
        // 5e9 casts to int as 2147483647, fails, then matches as the long 5000000000. 2.5 matches
        // neither and goes to the double overload.
        int vIval = (int) pValue;
        if (vIval == pValue) {
            fSerializer.valNumber(vIval);
        } else {
            long vLongVal = (long) pValue;
            if (vLongVal == pValue) {
                fSerializer.valNumber(vLongVal);
            } else {
                fSerializer.valNumber(pValue);
            }
        }
    }

    @Override
    public void setBoolean(boolean pValue) {
        fSerializer.valBoolean(pValue);
    }

    @Override
    public void setNull() {
        fSerializer.valNull();
    }


}
