/*
 * Round-trips a signed JWT through its text form and checks that a token stitched from two tokens
 * fails verification, then writes an RSA public key as a JWK and parses it back.
 */
package eu.velvevo.commons.util.jw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;

class JwtTest {

  @Test
  void signsParsesVerifiesAndRefusesTampering() throws Exception {
    KeyPair vKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Map<String, Object> vClaims = new HashMap<>();
    vClaims.put(Jwt.sSUBJECT, "Zoé");
    String vToken = new Jwt("k1", vClaims, vKeys.getPrivate()).toString();
    Jwt vParsed = Jwt.parse(vToken);
    assertEquals("Zoé", vParsed.getClaim(Jwt.sSUBJECT));
    assertEquals("k1", vParsed.getKeyId());
    assertTrue(vParsed.checkSignature(vKeys.getPublic()));
    // The splice keeps the first token's header and signature but takes the second token's
    // payload, so the signature no longer covers the content and checkSignature must return false.
    String[] vParts = vToken.split("\\.");
    String vOther = new Jwt(null, new HashMap<>(Map.of(Jwt.sSUBJECT, "eve")), vKeys.getPrivate()).toString().split("\\.")[1];
    assertFalse(Jwt.parse(vParts[0] + "." + vOther + "." + vParts[2]).checkSignature(vKeys.getPublic()));
  }

  @Test
  void publicKeyAsJwkAndBack() throws Exception {
    RSAPublicKey vKey = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
    StringBuilder vSb = new StringBuilder();
    Jwk.serializeKeyAsJWK(new JsonSerializer(vSb), vKey, "id");
    @SuppressWarnings("unchecked")
    Map<String, String> vJwk = (Map<String, String>) new JsonParser().parseValue(vSb);
    // The modulus and exponent must be written without '=' padding.
    assertFalse(vJwk.get("n").contains("=") || vJwk.get("e").contains("="), vSb.toString());
    // Parsing the JWK must rebuild a key equal to the original.
    assertEquals(vKey, Jwk.parseJwPublicKey(vJwk));
  }
}
