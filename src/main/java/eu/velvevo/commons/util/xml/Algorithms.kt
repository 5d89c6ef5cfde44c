/*
 * Holds XML Encryption and XML Signature algorithm identifier URIs as compile-time constants. They
 * are grouped as block ciphers, key transport with its mask generation functions, and digests.
 */
package eu.velvevo.commons.util.xml

/**
 * Liste des Algorithm xmlsecurity utilisés par ces librairies
 */
public object Algorithms {
  // Algo Chiffrement symétrique
  public const val TRIPLEDES_CBC: String = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc"
  /**
   * The CBC identifiers sit in the 2001 xmlenc namespace, while the GCM ones below use the
   * xmlenc11 namespace, so the two cannot be built from one prefix.
   */
  public const val AES128_CBC: String = "http://www.w3.org/2001/04/xmlenc#aes128-cbc"
  public const val AES192_CBC: String = "http://www.w3.org/2001/04/xmlenc#aes192-cbc"
  public const val AES256_CBC: String = "http://www.w3.org/2001/04/xmlenc#aes256-cbc"
  public const val AES128_GCM: String = "http://www.w3.org/2009/xmlenc11#aes128-gcm"
  public const val AES192_GCM: String = "http://www.w3.org/2009/xmlenc11#aes192-gcm"
  public const val AES256_GCM: String = "http://www.w3.org/2009/xmlenc11#aes256-gcm"

  // Algo Chiffrement de clé
  public const val RSA15: String = "http://www.w3.org/2001/04/xmlenc#rsa-1_5"
  /**
   * This identifier fixes MGF1 with SHA-1, whereas RSA_OAEP leaves the mask function to be named
   * separately by one of the MGF1 constants below.
   */
  public const val RSA_OAEP_MGF1P: String = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
  public const val RSA_OAEP: String = "http://www.w3.org/2009/xmlenc11#rsa-oaep"
  public const val MGF1_SHA1: String = "http://www.w3.org/2009/xmlenc11#mgf1sha1"
  public const val MGF1_SHA224: String = "http://www.w3.org/2009/xmlenc11#mgf1sha224"
  public const val MGF1_SHA256: String = "http://www.w3.org/2009/xmlenc11#mgf1sha256"
  public const val MGF1_SHA384: String = "http://www.w3.org/2009/xmlenc11#mgf1sha384"
  public const val MGF1_SHA512: String = "http://www.w3.org/2009/xmlenc11#mgf1sha512"

  // Algo Digest
  public const val DIGEST_MD5: String = "http://www.w3.org/2001/04/xmldsig-more#md5"
  /**
   * Digest URIs span three namespaces: SHA-256 and SHA-512 sit under xmlenc, not xmldsig-more, so
   * each value must be copied exactly.
   */
  public const val DIGEST_SHA1: String = "http://www.w3.org/2000/09/xmldsig#sha1"
  public const val DIGEST_SHA224: String = "http://www.w3.org/2001/04/xmldsig-more#sha224"
  public const val DIGEST_SHA256: String = "http://www.w3.org/2001/04/xmlenc#sha256"
  public const val DIGEST_SHA384: String = "http://www.w3.org/2001/04/xmldsig-more#sha384"
  public const val DIGEST_SHA512: String = "http://www.w3.org/2001/04/xmlenc#sha512"
  public const val DIGEST_RIPEMD160: String = "http://www.w3.org/2001/04/xmlenc#ripemd160"
}
