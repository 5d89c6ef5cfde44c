package eu.velvevo.commons.util.xml

import eu.velvevo.commons.util.coder.Base64
import eu.velvevo.commons.util.lang.ScException

import java.io.ByteArrayInputStream
import java.security.Key
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

// xmlenc algorithm URI -> JCE cipher transformation
val xmlencAlg2CipherAlg = hashMapOf(
		// Symmetric
		Algorithms.TRIPLEDES_CBC to "DESede/CBC/ISO10126Padding",
		Algorithms.AES128_CBC to "AES/CBC/ISO10126Padding",
		Algorithms.AES192_CBC to "AES/CBC/ISO10126Padding",
		Algorithms.AES256_CBC to "AES/CBC/ISO10126Padding",
		Algorithms.AES128_GCM to "AES/GCM/NoPadding",
		Algorithms.AES192_GCM to "AES/GCM/NoPadding",
		Algorithms.AES256_GCM to "AES/GCM/NoPadding",
		// Asymetric
		Algorithms.RSA15 to "RSA/ECB/PKCS1Padding",
		Algorithms.RSA_OAEP_MGF1P to "RSA/ECB/OAEPPadding",
		Algorithms.RSA_OAEP to "RSA/ECB/OAEPPadding"
)

/**
 * This map holds only symmetric URIs. A data algorithm missing from it gives a null key algorithm,
 * which SecretKeySpec rejects.
 */
val xmlencAlg2KeyAlg = hashMapOf(
		// Symmetric
		Algorithms.TRIPLEDES_CBC to "DESede",
		Algorithms.AES128_CBC to "AES",
		Algorithms.AES192_CBC to "AES",
		Algorithms.AES256_CBC to "AES",
		Algorithms.AES128_GCM to "AES",
		Algorithms.AES192_GCM to "AES",
		Algorithms.AES256_GCM to "AES"
)

val xmlEncAlg2DigestAlg = hashMapOf(
		Algorithms.DIGEST_MD5 to "MD5",
		Algorithms.DIGEST_RIPEMD160 to "RIPEMD160",
		Algorithms.DIGEST_SHA1 to "SHA-1",
		Algorithms.DIGEST_SHA224 to "SHA-224",
		Algorithms.DIGEST_SHA256 to "SHA-256",
		Algorithms.DIGEST_SHA384 to "SHA-384",
		Algorithms.DIGEST_SHA512 to "SHA-512"
)

val xmlEncAlg2MGF1ParamSpec = hashMapOf(
		Algorithms.MGF1_SHA1 to "SHA-1",
		Algorithms.MGF1_SHA224 to "SHA-224",
		Algorithms.MGF1_SHA256 to "SHA-256",
		Algorithms.MGF1_SHA384 to "SHA-384",
		Algorithms.MGF1_SHA512 to "SHA-512"
)


/**
 * Detect and decrypt encrypted parts of an XML document.
 *
 * - Cipher reference NOT supported
 *
 * Asymetric Key :
 *
 * - "http://www.w3.org/2001/04/xmlenc#rsa-1_5"
 * - "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
 * - "http://www.w3.org/2009/xmlenc11#rsa-oaep"
 *
 * @receiver the XML document to be decrypted
 * @param privateKey the private key of user associated to the asymetric key that was used to encrypt the "shared" key
 * @param secrets a map of "name" -> "value" associating name given in `ds:KeyName` and a 3DES or AES shared key
 * @param default_secret a shared key used when the encrypted data has no `ds:KeyInfo`
 */
fun Document.decryptDocument(privateKey: PrivateKey?,
										secrets: Map<String, String>?,
										default_secret: String?) {

	// Recherche récursive des éléments chiffrés, déchiffrés ensuite car le déchiffrement remplace l'élément
	val encrypted = mutableListOf<Element>()
	ofDescendantsElt {
		if (it.localName == "EncryptedData") encrypted.add(it)
	}
	// Each element resolves its own key. EncryptedData that only appears inside decrypted content
	// is not in the list, so it stays encrypted after this pass.
	encrypted.forEach { it.decrypt(it.getKey(privateKey, secrets, default_secret)) }
}

/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param privateKey the private key of user associated to the asymetric key that was used to encrypt the "shared" key
 * @param default_secret a shared key used when the encrypted data has no `ds:KeyInfo`
 */
fun Document.decryptDocument(privateKey: PrivateKey?, default_secret: String?) {
	decryptDocument(privateKey = privateKey, secrets = null, default_secret = default_secret)
}
/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param secrets a map of "name" -> "value" associating name given in `ds:KeyName` and a 3DES or AES shared key
 * @param default_secret a shared key used when the encrypted data has no `ds:KeyInfo`
 */
fun Document.decryptDocument(secrets: Map<String, String>?, default_secret: String?) {
	decryptDocument(privateKey = null, secrets = secrets, default_secret = default_secret)
}

/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param privateKey the private key of user associated to the asymetric key that was used to encrypt the "shared" key
 * @param secrets a map of "name" -> "value" associating name given in `ds:KeyName` and a 3DES or AES shared key
 */
fun Document.decryptDocument(privateKey: PrivateKey?, secrets: Map<String, String>?) {
	decryptDocument(privateKey = privateKey, secrets = secrets, default_secret = null)
}

/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param privateKey the private key of user associated to the asymetric key that was used to encrypt the "shared" key
 */
fun Document.decryptDocument(privateKey: PrivateKey?) {
	decryptDocument(privateKey = privateKey, secrets = null, default_secret = null)
}

/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param secrets a map of "name" -> "value" associating name given in `ds:KeyName` and a 3DES or AES shared key
 */
fun Document.decryptDocument(secrets: Map<String, String>?) {
	decryptDocument(privateKey = null, secrets = secrets, default_secret = null)
}

/**
 * Detect and decrypt encrypted parts of an XML document.
 * SEE : [decryptDocument]
 *
 * @receiver the XML document to be decrypted
 * @param default_secret a shared key used when the encrypted data has no `ds:KeyInfo`
 */
fun Document.decryptDocument(default_secret: String?) {
	decryptDocument(privateKey = null, secrets = null, default_secret = default_secret)
}

fun Element.getKey(privateKey: PrivateKey?, secrets: Map<String, String>?, default_secret: String?): Key {
	// Récupération en spec 1.0 +
	val keyInfo = firstElt("KeyInfo", NS.DS)
	// The data's EncryptionMethod is mandatory here. Its Algorithm also sets the key type built or
	// unwrapped below.
	val encryptionMethodOfData = firstElt("EncryptionMethod", NS.XENC)!!
	val dataEncryptionAlgorithm = encryptionMethodOfData.getAttribute("Algorithm")

	if(keyInfo == null) {
		if(default_secret == null) throw ScException("A default_secret is required du decrypt this document.")
		// The string's UTF-8 bytes are the raw key. For example, 16 ASCII characters give an
		// AES-128 key. A length the algorithm does not accept fails later, in cipher.init.
		return SecretKeySpec(default_secret.toByteArray(), xmlencAlg2KeyAlg[dataEncryptionAlgorithm])
	}

	// Clef partagée
	val keyNameElt = keyInfo.firstElt("KeyName", NS.DS)
	// A KeyName takes precedence, so any EncryptedKey beside it is ignored.
	if(keyNameElt != null) {
		if(secrets == null) throw ScException("No shared secrets defined. XML shared key name is '${keyNameElt.textContent}'")
		return SecretKeySpec(
				(secrets[keyNameElt.textContent] ?: throw ScException("Shared secret '${keyNameElt.textContent}' not found"))
						.toByteArray(), xmlencAlg2KeyAlg[dataEncryptionAlgorithm])
	}
	// Clef chiffré
	else {
		// Récupération de la clef de chiffrement des données
		val encryptedKey = keyInfo.firstElt("EncryptedKey", NS.XENC)!!

		if(privateKey == null) throw ScException("Private key is required to decrypt the symetric encryption key")

		// Détermination de l'algorithme de chiffrement de la clef partagé
		val encryptionMethod = encryptedKey.firstElt("EncryptionMethod", NS.XENC)!!
		val keyEncryptionAlgorithm = encryptionMethod.getAttribute("Algorithm")

		val oaepParams = encryptionMethod.firstElt("OAEPparams", NS.XENC)?.let {
			Base64.decodeToBytes(it.textContent)
		}

		val mgfAlgorithm = encryptionMethod.firstElt("MGF", NS.XENC11)?.getAttribute("Algorithm")
		val digestAlgorithm = encryptionMethod.firstElt("DigestMethod", NS.DS)?.getAttribute("Algorithm")

		// This is checked before CipherData is read, so a reference is rejected instead of failing
		// on a missing CipherValue.
		if(encryptedKey.firstElt("CipherReference", NS.XENC) != null) {
			throw ScException("CipherReference is not supported")
		}

		// Récupération de la clef partagée
		val cipherData = encryptedKey.firstElt("CipherData", NS.XENC)!!
		val cipherValue = cipherData.firstElt("CipherValue", NS.XENC)!!
		val data = Base64.decodeToBytes(cipherValue.textContent)

		// Chiffrement
		val cipher = Cipher.getInstance(xmlencAlg2CipherAlg[keyEncryptionAlgorithm])
		// With no DigestMethod the OAEP digest is SHA-1. A URI missing from the map yields null,
		// which OAEPParameterSpec rejects.
		val digestAlgorithmVal = if (digestAlgorithm == null) "SHA-1" else xmlEncAlg2DigestAlg[digestAlgorithm]
		// With no MGF element, as with rsa-oaep-mgf1p, MGF1 uses SHA-1.
		val mgfParam = MGF1ParameterSpec(if (mgfAlgorithm == null) "SHA-1" else xmlEncAlg2MGF1ParamSpec[mgfAlgorithm])
		// Without OAEPparams the label is the empty default.
		val oeapSource = oaepParams
				?.let { PSource.PSpecified(it) }
				?: PSource.PSpecified.DEFAULT
		val oaepParamsSpec =
				when (keyEncryptionAlgorithm) {
					Algorithms.RSA_OAEP_MGF1P,
					Algorithms.RSA_OAEP -> OAEPParameterSpec(digestAlgorithmVal, "MGF1", mgfParam, oeapSource)
					else -> null
				}

		// RSA 1.5 takes no parameter spec, and only the OAEP URIs build one.
		if(oaepParamsSpec == null) cipher.init(Cipher.UNWRAP_MODE, privateKey)
		else cipher.init(Cipher.UNWRAP_MODE, privateKey, oaepParamsSpec)

		// The unwrapped key type comes from the data algorithm, not from the key transport
		// algorithm.
		return cipher.unwrap(data, xmlencAlg2KeyAlg[dataEncryptionAlgorithm], Cipher.SECRET_KEY)
	}
}

fun Element.decrypt(key: Key): Element {
	// DOM Factory and parser for document update.
	val factory = DocumentBuilderFactory.newInstance()
	// Namespace awareness keeps the namespaces of the decrypted content, which the NS-based
	// element lookups depend on.
	factory.isNamespaceAware = true // Never forget this!
	// No external entities or DTDs in the decrypted content
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)

	// Détermination de l'algorithme de chiffrement des données
	val encryptionMethod = firstElt("EncryptionMethod", NS.XENC)!!
	val algorithm = encryptionMethod.getAttribute("Algorithm")

	if(firstElt("CipherReference", NS.XENC) != null) {
		throw ScException("CipherReference is not supported")
	}

	// Récupération de la donnée chiffrée
	val cipherData = firstElt("CipherData", NS.XENC)!!
	val cipherValue = cipherData.firstElt("CipherValue", NS.XENC)!!
	val data = Base64.decodeToBytes(cipherValue.textContent)

	// Déchiffrement
	val cipher = Cipher.getInstance(xmlencAlg2CipherAlg[algorithm])

	// Taille du vecteur d'initialisation
	var ivLength = cipher.blockSize
	// GCM uses a 12-byte IV instead of the cipher block size of 16. The CBC algorithms keep
	// blockSize, which is 16 for AES and 8 for DESede.
	when (algorithm) {
		Algorithms.AES128_GCM,
		Algorithms.AES192_GCM,
		Algorithms.AES256_GCM -> ivLength = 12
	}

	// Récupération du vecteur d'initialisation
	val ivBytes = ByteArray(ivLength)
	// The IV is the first ivLength bytes of the CipherValue and the ciphertext follows it. With
	// AES-CBC (block size 16), a 48-byte value gives a 16-byte IV and 32 bytes of ciphertext. Data
	// shorter than ivLength makes arraycopy throw.
	System.arraycopy(data, 0, ivBytes, 0, ivLength)

	// Initialisation du déchiffrement
	when (algorithm) {
		// The 128-bit tag sits at the end of the ciphertext, and doFinal throws if it does not
		// verify.
		Algorithms.AES128_GCM,
		Algorithms.AES192_GCM,
		Algorithms.AES256_GCM -> cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, ivBytes))
		else -> cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ivBytes))
	}

	// Déchiffrement de la donnée
	val decryptedBytes = cipher.doFinal(data, ivLength, data.size - ivLength)

	// Mise à jour du XML chiffré en un XML déchiffré
	val decryptedDom = factory.newDocumentBuilder().parse(ByteArrayInputStream(decryptedBytes))
	// The parsed root belongs to another Document and must be adopted before insertion, or
	// replaceChild fails with WRONG_DOCUMENT_ERR. Only the root element is carried over, so the
	// decrypted bytes must form one well-formed document.
	val decryptedNode = ownerDocument.adoptNode(decryptedDom.documentElement)

	// Prise en compte du résultat déchiffré dans l'arbre DOM
	if (parentNode.nodeType == Node.DOCUMENT_NODE) {
		// A Document holds a single element child, so the old root is removed before the new one
		// is appended.
		ownerDocument.removeChild(ownerDocument.documentElement)
		ownerDocument.appendChild(decryptedNode)
	} else {
		// After this call the receiver is detached from the tree, and the returned element stands
		// in its place.
		parentNode.replaceChild(decryptedNode, this)
	}

	// Retour de l'élément déchiffré
	return decryptedNode as Element
}
