package eu.velvevo.xml.utils;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.xml.parser.piccolo.Entity;
import eu.velvevo.xml.parser.piccolo.utils.RecursionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

public class GeneralEntitiesMap {
	/**
	 * si null la map d'entités est considérée comme étant complète, Sinon il s'agit d'une map servant d'extension à une autre. Utile lorsqu'on veut
	 * partir d'un fichier d'entités de base et y ajouter certaines entités supplémentaires
	 */
	protected GeneralEntitiesMap fDefaultMap = null;

	/** map des noms vers les entités */
	protected HashMap<String, GeneralEntity> fMap = new HashMap<String, GeneralEntitiesMap.GeneralEntity>();

	/**
	 * Objet de type Entité au sens de Piccolo à partir d'un tableau de caractères. C'est l'objet retourné par getEntity(name) de l'EntitiesMap.
	 */
	protected static class GeneralEntity implements Entity {

		protected char[] fChars;

		public GeneralEntity(char[] pChars) {
			fChars = pChars;
		}

		/**
		 * This returns the stored array itself, so callers share it with this entity.
		 */
		public char[] charArrayValue() {
			return fChars;
		}

		public void close() throws IOException {
		}

		public String getDeclaredEncoding() {
			return null;
		}

		public String getEffectiveEncoding() {
			return null;
		}

		public String getPublicID() {
			return null;
		}

		public Reader getReader() {
			return null;
		}

		public String getSystemID() {
			return null;
		}

		public String getXMLVersion() {
			return null;
		}

		public boolean isInternal() {
			return true;
		}

		public boolean isOpen() {
			return false;
		}

		public boolean isParsed() {
			return true;
		}

		public boolean isStandalone() {
			return true;
		}

		public boolean isStandaloneDeclared() {
			return true;
		}

		public void open() throws IOException, SAXException, RecursionException {
		}

		public void setStandalone(boolean pStandalone) {
		}

		public String stringValue() {
			return String.copyValueOf(fChars);
		}
	}

	public GeneralEntitiesMap() {
	}

	public GeneralEntitiesMap(GeneralEntitiesMap pDefaultMap) {
		fDefaultMap = pDefaultMap;
	}

	/**
	 * Names defined in this map hide the same names in fDefaultMap. The lookup follows the chain
	 * of default maps, and null means no map in the chain defines the name.
	 */
	public Entity getEntity(String pName) {
		Entity vResult = fMap.get(pName);
		if (vResult == null && fDefaultMap != null)
			return fDefaultMap.getEntity(pName);
		return vResult;
	}

	public void addEntity(String pName, int pChar) {
		// The cast keeps only the low 16 bits, so a code above 0xFFFF does not become a surrogate
		// pair.
		fMap.put(pName, new GeneralEntity(new char[] { (char) pChar }));
	}

	public void addEntity(String pName, char[] pChars) {
		// The array is kept as given, not copied.
		fMap.put(pName, new GeneralEntity(pChars));
	}

	public void addEntity(String pName, String pChars) {
		fMap.put(pName, new GeneralEntity(pChars.toCharArray()));
	}

	public void readMap(InputStream pStream) throws Exception {
		Properties vProps = new Properties();
		vProps.load(pStream);
		StringBuilder vBuf = new StringBuilder(32);
		for (Iterator vIt = vProps.entrySet().iterator(); vIt.hasNext();) {
			vBuf.setLength(0);
			Map.Entry vElt = (Map.Entry) vIt.next();

			// valeur : liste de codes de caractères séparés par ';', en décimal ou en hexadécimal préfixé par 'x'
			String vVal = (String) vElt.getValue();
			// Each value is a list of character codes separated by ';'. For example "x41;66" gives
			// "AB" (0x41 = 65, then 66). Empty segments such as ";;" or a trailing ';' add
			// nothing.
			int vStart = 0, vNext = vVal.indexOf(';');
			for (; vNext >= 0; vNext = vVal.indexOf(';', vStart)) {
				if (vStart < vNext) {
					if (vVal.charAt(vStart) == 'x')
						vBuf.append((char) Integer.parseInt(vVal.substring(vStart + 1, vNext), 16));
					else
						vBuf.append((char) Integer.parseInt(vVal.substring(vStart, vNext)));
				}
				// Move past the separator. The loop stops when no ';' remains after vStart.
				vStart = vNext + 1;
			}
			// This handles the last code, which has no ';' after it. A value made only of
			// separators yields an empty entity.
			if (vStart < vVal.length()) {
				if (vVal.charAt(vStart) == 'x')
					vBuf.append((char) Integer.parseInt(vVal.substring(vStart + 1), 16));
				else
					vBuf.append((char) Integer.parseInt(vVal.substring(vStart)));
			}
			// Copy the buffer to an exact-size array, because vBuf is reused for the next
			// property.
			char[] vChars = new char[vBuf.length()];
			vBuf.getChars(0, vBuf.length(), vChars, 0);
			// A name already present, whether added earlier or by another read, is replaced.
			fMap.put((String) vElt.getKey(), new GeneralEntity(vChars));
		}
	}

	public void readJson(CharSequence pIn) {
		// The parsed JSON must be an object whose values are all strings. Any other shape fails
		// here.
		for (Map.Entry<String, String> vEntry : (Set<Map.Entry<String, String>>) ((Map) new JsonParser().parseValue(pIn)).entrySet()) {
			fMap.put(vEntry.getKey(), new GeneralEntity(vEntry.getValue().toCharArray()));
		}
	}
}
