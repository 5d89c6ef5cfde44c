package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.commons.stream.Utf8BufferedWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Encoding information.
 */
public class EncodingInfo {

    //
    // Data
    //

    /** IANA Name. */
    String ianaName;

    /** Java name. */
    String javaName;

    /** Last printable unicode character. */
    int lastPrintable;

    //
    // Constructors
    //

    /**
     * Constructs an EncodingInfo with the IANA name, the Java name
     * and the last printable character of the encoding.
     * 
     * @param ianaName The IANA name of this encoding.
     * @param javaName The Java name of this encoding.
     * @param lastPrintable The last printable character in this encoding.
     */
    public EncodingInfo(String ianaName, String javaName, int lastPrintable) {

        // save data
        this.ianaName = ianaName;
        this.javaName = javaName;
        this.lastPrintable = lastPrintable;

    } // <init>(String,String,int)

    public String getIANAName() {
        return ianaName;
    }

    public boolean isUTF8() {
    	// Identity comparison: only the interned literal "UTF8" picks the UTF-8 path.
    	return this.javaName == "UTF8";
    }
    
    public Writer getWriter(OutputStream output) throws UnsupportedEncodingException {
    	// UTF-8 gets the dedicated buffered writer; any other name goes to OutputStreamWriter,
    	// which throws UnsupportedEncodingException if Java doesn't know it.
    	if(this.javaName == "UTF8") 
    		return new Utf8BufferedWriter(output);
    	else return new OutputStreamWriter(output, this.javaName);
    }
    

    /**
     * Every character is considered printable.
     * 
     * @param c The character.
     * 
     * @return Always true.
     */
    public boolean isPrintable(char c) {

    	// lastPrintable is ignored here, so no character is ever treated as unprintable.
    	return true;

    }

} // class EncodingInfo
