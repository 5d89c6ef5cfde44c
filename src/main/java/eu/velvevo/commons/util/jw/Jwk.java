/*
 * Turns an RSA public key into a JSON Web Key object and back. serializeKeyAsJWK writes kty, a
 * fixed use of sig and alg of RS256, and an optional kid. It then writes the exponent and modulus
 * as unpadded base64url big-endian bytes, with the sign byte removed by bigInt2BytesUnsigned.
 * parseJwPublicKey reads a map holding the same keys, decodes e and n as positive integers and
 * rebuilds the key through the JCA KeyFactory.
 */
package eu.velvevo.commons.util.jw;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * Sérialisation simple de JWK basiques pour vérifier automatiquement la signature d'un JWT.
 * <ul>
 * <li>JWT généré avec un RSA PrivateKey SHA256withRSA</li>
 * <li>JWK sérialisé avec kid optionnel, algo=RS256, usage=sig</li>
 * </ul>
 */
public class Jwk
{
  public static final String sKID = "kid";
  public static final String sKTY = "kty";
  public static final String sUSE = "use";
  public static final String sSIG = "sig";
  public static final String sALG = "alg";
  public static final String sRS256 = "RS256";
  public static final String sE = "e";
  public static final String sN = "n";

  public static void serializeKeyAsJWK(final IJsonSerializer json, final RSAPublicKey key, final String pAddKeyId)
  {
    json.startObject();
    json.key(sKTY).valString(key.getAlgorithm());
    json.key(sUSE).valString(sSIG);
    json.key(sALG).valString(sRS256);
    if(pAddKeyId != null) {
      json.key(sKID).valString(pAddKeyId);
    }
    json.key(sE).valString(Base64.getUrlEncoder().withoutPadding().encodeToString(bigInt2BytesUnsigned(key.getPublicExponent())));
    json.key(sN).valString(Base64.getUrlEncoder().withoutPadding().encodeToString(bigInt2BytesUnsigned(key.getModulus())));
    json.endObject();
  }

  public static PublicKey parseJwPublicKey(final Map<String, String> jwk) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    if(!jwk.get(sKTY).equals("RSA")) {
      throw LogMgr.newException("JWK parser : unsupported JWK alg '%s'", jwk.get(sKTY));
    }
    // The leading 1 makes BigInteger read the bytes as positive, so a first byte of 0x80 or more
    // is not taken as a sign; the URL decoder also accepts the unpadded text written above.
    final BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get(sE)));
    final BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get(sN)));
    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
  }

  protected static byte[] bigInt2BytesUnsigned(final BigInteger i)
  {
    // Attention : Hack = RSAPublicKey::getModulus/getPublicExponents retournent des valeurs signées, et spec JWT pas d'infos sur mode signé...
    // souvent besoin d'un byte[0...] en plus, mais bon ça marche
    int length = i.bitLength();
    length = ((length + 7) >> 3) << 3;
    byte[] bigbytes = i.toByteArray();
    // When the bit length is not a multiple of 8, the top byte already has a spare high bit, so
    // toByteArray adds no sign byte and its output is returned as is; exponent 65537 (17 bits)
    // gives the three bytes 01 00 01.
    if(((i.bitLength() % 8) != 0) && (((i.bitLength() / 8) + 1) == (length / 8))) return bigbytes;
    int startSrc = 0;
    int curLength = bigbytes.length;
    // A bit length that is a multiple of 8, such as a 2048-bit modulus, makes toByteArray prepend
    // a zero sign byte (257 bytes here), so the copy starts at index 1 and yields 256 bytes.
    if((i.bitLength() % 8) == 0) {
      startSrc = 1;
      curLength--;
    }
    int startDst = length / 8 - curLength;
    byte[] resizedBytes = new byte[length / 8];
    System.arraycopy(bigbytes, startSrc, resizedBytes, startDst, curLength);
    return resizedBytes;
  }
}
