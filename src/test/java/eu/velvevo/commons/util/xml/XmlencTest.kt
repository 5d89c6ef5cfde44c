/*
 * Builds XML Encryption elements with the JCE, wraps them in a document and checks that
 * decryptDocument replaces each one with its plaintext. Keys arrive three ways: an AES key wrapped
 * with RSA under three paddings, a key looked up by KeyName in a map, and a default key for data
 * with no KeyInfo.
 */
package eu.velvevo.commons.util.xml

import java.security.Key
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.xml.sax.InputSource

class XmlencTest {

  val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

  fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  /** An EncryptedData holding [payload], with its IV first, as XML Encryption writes it. */
  fun encData(alg: String, key: Key, payload: String, keyInfo: String): String {
    val gcm = alg.endsWith("gcm")
    val cipher = Cipher.getInstance(if (gcm) "AES/GCM/NoPadding" else "${key.algorithm}/CBC/ISO10126Padding")
    // The IV counts up from zero; GCM takes 12 bytes, CBC one cipher block.
    val iv = ByteArray(if (gcm) 12 else cipher.blockSize) { it.toByte() }
    cipher.init(Cipher.ENCRYPT_MODE, key, if (gcm) GCMParameterSpec(128, iv) else IvParameterSpec(iv))
    return """<xenc:EncryptedData><xenc:EncryptionMethod Algorithm="$alg"/>$keyInfo""" +
      """<xenc:CipherData><xenc:CipherValue>${b64(iv + cipher.doFinal(payload.toByteArray()))}</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>"""
  }

  /**
   * Wraps the symmetric key with the RSA public key; method is extra XML placed inside
   * EncryptionMethod.
   */
  fun rsaKeyInfo(key: Key, alg: String, oaep: OAEPParameterSpec?, method: String = ""): String {
    val cipher = Cipher.getInstance(if (oaep != null) "RSA/ECB/OAEPPadding" else "RSA/ECB/PKCS1Padding")
    if (oaep != null) cipher.init(Cipher.WRAP_MODE, rsa.public, oaep) else cipher.init(Cipher.WRAP_MODE, rsa.public)
    return """<ds:KeyInfo><xenc:EncryptedKey><xenc:EncryptionMethod Algorithm="$alg">$method</xenc:EncryptionMethod>""" +
      """<xenc:CipherData><xenc:CipherValue>${b64(cipher.wrap(key))}</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo>"""
  }

  fun decrypt(body: String, action: org.w3c.dom.Document.() -> Unit): String {
    val doc = XmlUtil.documentBuilderFactory.newDocumentBuilder().parse(InputSource(
      """<r xmlns:xenc="${NS.XENC}" xmlns:ds="${NS.DS}">$body</r>""".reader()))
    doc.action()
    return doc.documentElement.textContent
  }

  @Test
  fun decryptsWithRsaKeysNamedAndDefaultSecrets() {
    val aes = SecretKeySpec("0123456789abcdef".toByteArray(), "AES")
    // The OAEP digest is SHA-256 while MGF1 stays on SHA-1, matching the sha256 DigestMethod
    // placed inside EncryptionMethod.
    val oaepSha256 = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
    val sha256 = """<ds:DigestMethod Algorithm="${NS.XENC}sha256"/>"""
    val body = encData(Algorithms.AES128_GCM, aes, "<p>one</p>", rsaKeyInfo(aes, Algorithms.RSA_OAEP, oaepSha256, sha256)) +
      encData(Algorithms.AES128_CBC, aes, "<p>two</p>", rsaKeyInfo(aes, Algorithms.RSA15, null)) +
      encData(Algorithms.AES128_CBC, aes, "<p>three</p>", rsaKeyInfo(aes, Algorithms.RSA_OAEP_MGF1P, OAEPParameterSpec.DEFAULT))
    assertEquals("onetwothree", decrypt(body) { decryptDocument(rsa.private) })

    // A 24-byte key suits DESede, as the 16-byte one above suits AES-128.
    val des = SecretKeySpec("0123456789abcdef01234567".toByteArray(), "DESede")
    val named = encData(Algorithms.TRIPLEDES_CBC, des, "<p>3des</p>", "<ds:KeyInfo><ds:KeyName>k1</ds:KeyName></ds:KeyInfo>") +
      encData(Algorithms.AES128_CBC, aes, "<p>default</p>", "")
    assertEquals("3desdefault", decrypt(named) {
      decryptDocument(mapOf("k1" to "0123456789abcdef01234567"), "0123456789abcdef")
    })
  }
}
