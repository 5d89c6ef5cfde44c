package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;

/**
 * Serialiseur JSON
 * 
 * Serialisation conforme au spec json, c'est à dire:
 * 
 * <ul>
 * <li>
 * Double quoter.
 * <li>
 * Encode caracteres de controle
 * <li>
 * Tous les caracteres du monde encodes (totalement en utf8 ou non) sont laisses de cote sauf si un parametre specifique est positionne.
 * </ul>
 * 
 */
public class JsonSerializer extends JsonSerializerAbstract {
    /**
     * The attached writer for output
     */
    protected Appendable fAppendable;

    /**
     * Status
     */
    protected enum SerialStatus {
        // first status - just open
        start,
        // just after a key(), a value is expected
        key,
        // inside an object, a key is expected
        object,
        // inside an array
        array,
        // object closed, go out !
        closed
    }

    /**
     * Current serialization status.
     */
    protected SerialStatus fCurrentStatus = SerialStatus.start;

    /**
     * Pile of inner entities status.
     */
    protected SerialStatus[] fStackStatus;
    protected int fStackStatusOffset = 0;

    /**
     * true if just after a separation in a collection (then the next object needs a ','), meaning we can write the separator JUST BEFORE the next key/val, if any
     */
    protected boolean fNeedComma = false;

    /**
     * true if non ASCII code are escaped, to produce an absolutely compatible ASCII string, for any decoder !
     */
    protected boolean fRestrictASCIIChars = false;

    public static String stringify(Object pDatas) {
        if (pDatas == null)
            return null;
        StringBuilder vSb = PoolBuffers.popStringBuilder();
        new JsonSerializer(vSb).val(pDatas);
        return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }

    public static void writeJsChar(char pChar, Appendable pAppendable) throws IOException {
        switch (pChar) {
        case '"':
            pAppendable.append('\\').append('"');
            break;
        case '\\':
            pAppendable.append('\\').append('\\');
            break;
        case '\n':
            pAppendable.append('\\').append('n');
            break;
        case '\t':
            pAppendable.append('\\').append('t');
            break;
        case '\r':
            break; // remove \r
        default:
            if (pChar < ' ') {// encoding as \u0000 for the first 32 chars
                pAppendable.append('\\').append('u');
                HexaUtils.encodeHexa4Chars(pChar, pAppendable);
            } else {
                pAppendable.append(pChar);
            }
        }
    }

    public static void writeJsASCIIChar(char pChar, Appendable pAppendable) throws IOException {
        switch (pChar) {
        case '"':
            pAppendable.append('\\').append('"');
            break;
        case '\\':
            pAppendable.append('\\').append('\\');
            break;
        case '\n':
            pAppendable.append('\\').append('n');
            break;
        case '\t':
            pAppendable.append('\\').append('t');
            break;
        case '\r':
            break; // remove \r
        default:
            if (pChar > 127 || pChar < ' ') {// encoding as \u0000 for the first 32 chars and for non-ASCII chars
                pAppendable.append('\\').append('u');
                HexaUtils.encodeHexa4Chars(pChar, pAppendable);
            } else {
                pAppendable.append(pChar);
            }
        }
    }

    public static void writeQuotedJsString(CharSequence pChars, Appendable pAppendable, boolean pRestrictASCIIChars) throws IOException {
        pAppendable.append('\"');
        if (pRestrictASCIIChars) {
            for (int i = 0; i < pChars.length(); i++)
                writeJsASCIIChar(pChars.charAt(i), pAppendable);
        } else {
            for (int i = 0; i < pChars.length(); i++)
                writeJsChar(pChars.charAt(i), pAppendable);
        }
        pAppendable.append('\"');
    }

    public JsonSerializer() {
        fStackStatus = new SerialStatus[10];
        fAppendable = new StringBuilder(128);
    }

    public JsonSerializer(Appendable pAppendable) {
        fStackStatus = new SerialStatus[10];
        fAppendable = pAppendable;
    }

    public JsonSerializer(Appendable pAppendable, boolean pRestrictASCIIChars) {
        fStackStatus = new SerialStatus[10];
        fAppendable = pAppendable;
        fRestrictASCIIChars = pRestrictASCIIChars;
    }

    /*
     * ============================= IJsonSerializer =============================
     */

    @Override
    public IJsonSerializer startObject() {
        try {
            switch (fCurrentStatus) {
            case start:
                fAppendable.append('{');
                break;
            case closed:
                throw new ScException("JsonAppendable closed");
            case object:
                throw new ScException("JsonAppendable need key before.");
            case key:
            case array:
                if (fNeedComma) {
                    fAppendable.append(',');
                    fNeedComma = false;
                }
                fAppendable.append('{');
                break;
            }
            pushStatus(SerialStatus.object);
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer startArray() {
        try {
            switch (fCurrentStatus) {
            case start:
                fAppendable.append('[');
                break;
            case closed:
                throw new ScException("JsonAppendable closed");
            case object:
                throw new ScException("JsonAppendable need key before.");
            case key:
                fAppendable.append('[');
                break;
            case array:
                if (fNeedComma) {
                    fAppendable.append(',');
                }
                fAppendable.append('[');
                break;
            }
            pushStatus(SerialStatus.array);
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer endObject() {
        try {
            switch (fCurrentStatus) {
            case start:
                throw new ScException("JsonAppendable can't close object just after start.");
            case closed:
                throw new ScException("JsonAppendable closed");
            case key:
                throw new ScException("JsonAppendable need value after key.");
            case object:
                fAppendable.append('}');
                popStatus();
                break;
            case array:
                throw new ScException("JsonAppendable can't close object in current array.");
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer endArray() {
        try {
            switch (fCurrentStatus) {
            case start:
                throw new ScException("JsonAppendable can't close array just after start.");
            case closed:
                throw new ScException("JsonAppendable closed");
            case key:
                throw new ScException("JsonAppendable need value after key.");
            case object:
                throw new ScException("JsonAppendable can't close array in current object.");
            case array:
                fAppendable.append(']');
                popStatus();
                break;
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer key(CharSequence pKey) {
        try {
            switch (fCurrentStatus) {
            case start:
                throw new ScException("JsonAppendable can't write key just after start.");
            case closed:
                throw new ScException("JsonAppendable closed");
            case key:
                throw new ScException("JsonAppendable can't write key after key.");
            case array:
                throw new ScException("JsonAppendable can't write key in an array.");
            case object:
                if (fNeedComma) {
                    fAppendable.append(',');
                    fNeedComma = false;
                }
                writeQuotedJsString(pKey, fAppendable, fRestrictASCIIChars);
                fAppendable.append(':');
                fCurrentStatus = SerialStatus.key;
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valString(Object pValue) {
        try {
            setContextForVal();
            if (pValue == null) {
                fAppendable.append('"').append('"');
            } else {
                writeQuotedJsString(pValue instanceof CharSequence ? (CharSequence) pValue : pValue.toString(), fAppendable, fRestrictASCIIChars);
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valStringStart() {
        try {
            setContextForVal();
            fAppendable.append('"');
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valStringPush(CharSequence pFragment) {
        try {
            if (pFragment == null)
                return this;
            if (fRestrictASCIIChars) {
                for (int i = 0; i < pFragment.length(); i++)
                    writeJsASCIIChar(pFragment.charAt(i), fAppendable);
            } else {
                for (int i = 0; i < pFragment.length(); i++)
                    writeJsChar(pFragment.charAt(i), fAppendable);
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valStringEnd() {
        try {
            fAppendable.append('"');
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNull() {
        try {
            setContextForVal();
            fAppendable.append("null");
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valBoolean(boolean pBoolean) {
        try {
            setContextForVal();
            fAppendable.append(pBoolean ? "true" : "false");
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNumber(double pDouble) {
        try {
            setContextForVal();
            fAppendable.append(Double.toString(pDouble));
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNumber(int pInt) {
        try {
            setContextForVal();
            fAppendable.append(Integer.toString(pInt));
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNumber(long pLong) {
        try {
            setContextForVal();
            fAppendable.append(Long.toString(pLong));
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valNumber(Number pNumber) {
        try {
            setContextForVal();
            long vLong = pNumber.longValue();
            if (pNumber.doubleValue() == vLong) {
                fAppendable.append(Long.toString(vLong));
            } else {
                fAppendable.append(pNumber.toString());
            }
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    @Override
    public IJsonSerializer valWrittenExternally() {
        try {
            setContextForVal();
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    public IJsonSerializer valObject(Object pValue) {
        try {
            setContextForVal();
            fAppendable.append(pValue.toString());
        } catch (Exception e) {
            throw TunneledException.wrap(e);
        }
        return this;
    }

    public void reset() {
        fCurrentStatus = SerialStatus.start;
        fStackStatusOffset = 0;
        fNeedComma = false;
    }

    @Override
    public Appendable getAppendable() {
        return fAppendable;
    }

    @Override
    public boolean isRestrictASCIIChars() {
        return fRestrictASCIIChars;
    }

    @Override
    public void setRestrictASCIIChars(boolean pRestrictASCIIChars) {
        fRestrictASCIIChars = pRestrictASCIIChars;
    }

    /*
     * =========================== Internals ========================================
     */

    protected void setContextForVal() throws Exception {
        switch (fCurrentStatus) {
        case start:
            fNeedComma = false;
            break;
        case closed:
            throw new ScException("JsonAppendable closed");
        case key:
            fCurrentStatus = fStackStatus[fStackStatusOffset];
            fNeedComma = true;
            break;
        case object:
            throw new ScException("JsonAppendable can't write value before key object.");
        case array:
            if (fNeedComma) {
                fAppendable.append(',');
            } else {
                fNeedComma = true;
            }
        }
    }

    protected void popStatus() throws Exception {
        fStackStatusOffset--;
        if (fStackStatusOffset <= 0) {
            fCurrentStatus = SerialStatus.closed;
        } else {
            fCurrentStatus = fStackStatus[fStackStatusOffset];
            fNeedComma = true;
        }
    }

    protected void pushStatus(SerialStatus pStatus) throws Exception {
        fStackStatusOffset++;
        if (fStackStatus.length == fStackStatusOffset) {
            SerialStatus[] vNew = new SerialStatus[fStackStatusOffset * 2];
            System.arraycopy(fStackStatus, 0, vNew, 0, fStackStatusOffset);
            fStackStatus = vNew;
        }
        fStackStatus[fStackStatusOffset] = pStatus;
        fCurrentStatus = pStatus;
        fNeedComma = false;
    }
}
