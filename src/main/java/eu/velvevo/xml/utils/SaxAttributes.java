/*
 * Stores SAX attributes in one flat string array, four slots per attribute (URI, local name,
 * qualified name, value), plus a count of the live ones. Adding grows the array by doubling, and
 * reset only zeroes the count so the array is reused. Lookups scan the groups one by one, and
 * every type is reported as CDATA. A shared empty instance rejects adds and setValue.
 */
package eu.velvevo.xml.utils;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Objects;

import org.xml.sax.Attributes;

public class SaxAttributes implements Attributes {
	/**
	 * Shared empty instance; both add overloads and setValue throw ScException, so it can be
	 * handed out wherever there are no attributes.
	 */
	public static SaxAttributes NONE = new SaxAttributes(0) {
		@Override
		public void add(String pName, String pValue) {
			throw new ScException("Readonly SaxAttributes.NONE");
		}

		@Override
		public void add(String pUri, String pLocalName, String pQName, String pValue) {
			throw new ScException("Readonly SaxAttributes.NONE");
		}

		@Override
		public void setValue(int pIndex, String pValue) {
			throw new ScException("Readonly SaxAttributes.NONE");
		}
	};

	/** nombre d'attributs actuellement dans la liste */
	protected int fLength = 0;
	/** valeurs des attributs organisés en groupe de 4: Uri,LocalName,Qname,Value */
	protected String[] fValues = null;

	/**
	 * Capacity is counted in attributes, and each attribute takes four slots. With a capacity of 0
	 * the array is empty and the first add makes room for one attribute.
	 */
	public SaxAttributes(int pDefaultCapacity) {
		fValues = new String[pDefaultCapacity * 4];
	}

	final public int getLength() {
		return fLength;
	}

	final public String getURI(int pIndex) {
		// The index is not checked against fLength, so an index past the count reads null or
		// leftover slots, or throws when it is beyond the array.
		return fValues[pIndex * 4];
	}

	final public String getLocalName(int pIndex) {
		return fValues[pIndex * 4 + 1];
	}

	final public String getQName(int pIndex) {
		return fValues[pIndex * 4 + 2];
	}

	final public String getType(int pIndex) {
		return "CDATA"; //$NON-NLS-1$
	}

	final public String getValue(int pIndex) {
		return fValues[pIndex * 4 + 3];
	}

	final public int getIndex(String pUri, String pLocalName) {
		// The URI is compared with Objects.equals, so a null URI matches a stored null URI.
		for (int i = 0, vLen = fLength * 4; i < vLen; i += 4)
			if (fValues[i + 1].equals(pLocalName) && Objects.equals(fValues[i], pUri))
				return i / 4;
		return -1;
	}

	final public int getIndex(String pQName) {
		// Starts at slot 2, the first qualified name, and steps by 4; i / 4 gives the attribute
		// index, e.g. i = 6 gives 1.
		for (int i = 2, vLen = fLength * 4; i < vLen; i += 4)
			if (fValues[i].equals(pQName))
				return i / 4;
		return -1;
	}

	final public String getType(String uri, String localName) {
		return "CDATA"; //$NON-NLS-1$
	}

	final public String getType(String qName) {
		return "CDATA"; //$NON-NLS-1$
	}

	final public String getValue(String pUri, String pLocalName) {
		for (int i = 0, vLen = fLength * 4; i < vLen; i += 4)
			if (fValues[i + 1].equals(pLocalName) && Objects.equals(fValues[i], pUri))
				return fValues[i + 3];
		return null;
	}

	final public String getValue(String pQName) {
		for (int i = 2, vLen = fLength * 4; i < vLen; i += 4)
			if (fValues[i].equals(pQName))
				return fValues[i + 1];
		return null;
	}

	public SaxAttributes reset() {
		// Slots are not cleared, so earlier strings stay referenced until they are overwritten.
		fLength = 0;
		return this;
	}

	public void add(String pUri, String pLocalName, String pQName, String pValue) {
		int vOffs = fLength * 4;
		// Doubles the slot count, with a minimum of 4 for an empty array: 0 becomes 4, then 8,
		// then 16. The length stays a multiple of 4, so one group always fits after growth.
		if (vOffs + 4 > fValues.length) {
			String[] vNew = new String[Math.max(fValues.length * 2, 4)];
			System.arraycopy(fValues, 0, vNew, 0, fValues.length);
			fValues = vNew;
		}
		fValues[vOffs++] = pUri;
		fValues[vOffs++] = pLocalName;
		fValues[vOffs++] = pQName;
		fValues[vOffs] = pValue;
		fLength++;
	}

	public void add(String pName, String pValue) {
		// The attribute has no prefix, so the URI is the empty string and the local and qualified
		// names are the same.
		assert (pName.indexOf(':') < 0);
		add("", pName, pName, pValue); //$NON-NLS-1$
	}

	/** Une valeur null supprime l'attribut. */
	public void setValue(int pIndex, String pValue) {
		if (pValue == null) {
			int vOffset = pIndex * 4;
			int vSize = fLength * 4;
			// Example: with 3 attributes, removing index 0 gives offset 0 and size 12. Slots 4 to
			// 11 move down to 0 to 7, slots 8 to 11 are set to null, and the count drops to 2.
			// Removing the last attribute skips the copy.
			if (vOffset + 4 < vSize)
				System.arraycopy(fValues, vOffset + 4, fValues, vOffset, vSize - vOffset - 4);
			// The last group, now moved down, is cleared.
			vOffset = vSize - 4;
			fValues[vOffset++] = null;
			fValues[vOffset++] = null;
			fValues[vOffset++] = null;
			fValues[vOffset] = null;
			fLength--;
		} else
			fValues[pIndex * 4 + 3] = pValue;
	}
}
