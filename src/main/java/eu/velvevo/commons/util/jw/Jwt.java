/*
 * Holds a JWT as its base64url header and body text, the decoded header and claim maps, and the
 * raw signature bytes. A token string goes through parse, which splits it at the first two dots
 * and hands the parts to the first constructor for JSON decoding. The second constructor instead
 * builds the header, stamps timing and id claims into the given map and signs. getStrToSign joins
 * the stored encoded header and body with a dot and feeds both signing and checkSignature, so
 * verification covers the exact text received, not a re-serialization of the maps.
 */
package eu.velvevo.commons.util.jw;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * JWT minimal, signé et vérifié uniquement en RS256 (SHA256withRSA).
 */
public class Jwt
{
  protected static final Base64.Encoder b64urlencoder = Base64.getUrlEncoder().withoutPadding();

  protected String headerStr;
  protected String bodyStr;
  protected byte[] signature;
  protected Map<String, String> header;
  protected Map<String, Object> body;

  public static final String sTYPE = "typ";

  public static final String sJWT = "jwt";
  public static final String sISSUER = "iss";
  public static final String sIAT = "iat";
  public static final String sEXP = "exp";
  public static final String sAUDIENCE = "aud";
  public static final String sSUBJECT = "sub";
  public static final String sJTI = "jti";

  public Jwt(final String pHeader, final String pBody, final byte[] pSignature)
  {
    final JsonParser parser = new JsonParser();
    this.headerStr = pHeader;
    // Both parts must decode to JSON objects; the casts assume the parser returns a Map for each
    // of them.
    this.header = (Map<String, String>)parser.parseValue(new String(Base64.getUrlDecoder().decode(pHeader), StandardCharsets.UTF_8));
    this.bodyStr = pBody;
    this.body = (Map<String, Object>)parser.parseValue(new String(Base64.getUrlDecoder().decode(pBody), StandardCharsets.UTF_8));
    this.signature = pSignature;
  }

  /**
   * Construit et signe un JWT à partir du corps fourni (iat, exp et jti y sont ajoutés).
   *
   * @param kid l'identifiant de la clé, ajouté dans l'entête si non null
   */
  public Jwt(final String kid, final Map<String, Object> pBody, final PrivateKey pKey) throws Exception {
    // Capacity 2 is only a sizing hint; the map still grows when a kid adds a third entry.
    this.header = new HashMap<>(2);
    this.header.put("alg", "RS256");
    this.header.put(sTYPE, sJWT);
    if(kid != null) {
      this.header.put("kid", kid);
    }
    this.headerStr = new String(b64urlencoder.encode(JsonSerializer.stringify(header).getBytes(StandardCharsets.UTF_8)));

    // Optionnel : exp (expiration), iat issued at, jti jwt id, iss issuer, aud audience, sub subject
    this.body = pBody;
    // The claims go into the caller's own map, which must accept puts; iat is in whole seconds and
    // exp is 60 seconds later, so iat 1000 gives exp 1060.
    final Long time = System.currentTimeMillis() / 1000;
    this.body.put(Jwt.sIAT, time);
    this.body.put(Jwt.sEXP, time + 60);
    // A fresh random UUID gives each token its own jti.
    this.body.put(Jwt.sJTI, UUID.randomUUID().toString());

    this.bodyStr = new String(b64urlencoder.encode(JsonSerializer.stringify(this.body).getBytes(StandardCharsets.UTF_8)));

    final Signature sign = Signature.getInstance("SHA256withRSA");
    sign.initSign(pKey);
    // Signs the same header.body text that toString later joins with the signature, so both
    // encoded strings must be set before this call.
    sign.update(getStrToSign().getBytes(StandardCharsets.UTF_8));
    this.signature = sign.sign();
  }

  /**
   * Parse un JWT
   *
   * @param pToken un jwt sous la forme HEADER.BODY.SIGNATURE
   * @return une instance ou null
   */
  public static Jwt parse(final String pToken)
  {
    // Returns null only for a null token or one with fewer than two dots; for a.b.c the header is
    // a, the body is b and c is decoded as the signature, while bad base64url or JSON makes the
    // decoder or parser throw instead.
    if(pToken == null) return null;
    int sep = pToken.indexOf('.');
    if(sep == -1) return null;
    final String subToken = pToken.substring(sep + 1);
    final int secondSep = subToken.indexOf('.');
    if(secondSep == -1) return null;
    final String vHeader = pToken.substring(0, sep);
    final String vBody = subToken.substring(0, secondSep);
    final byte[] vSignature = Base64.getUrlDecoder().decode(subToken.substring(secondSep + 1));
    return new Jwt(vHeader, vBody, vSignature);
  }

  /**
   * Signing input: the encoded header and body joined by a dot, exactly as they appear in the
   * token.
   */
  protected String getStrToSign()
  {
    return PoolBuffers.getStringAndFreeStringBuilder(
        PoolBuffers.popStringBuilder()
          .append(this.headerStr)
          .append('.')
          .append(this.bodyStr)
        );
  }

  public Object getClaim(final String claim)
  {
    return this.body.get(claim);
  }

  public Map<String, Object> getBody() {
    return body;
  }

  public String getKeyId()
  {
    return this.header.get("kid");
  }

  /**
   * Returns false when the signature does not match, throws for any alg other than RS256, and
   * passes JCA failures, such as a key of the wrong type, through LogMgr.wrapMessage.
   */
  public boolean checkSignature(final PublicKey publicKey)
  {
    if(this.header.get("alg").equals("RS256")) {
      try {
        final Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initVerify(publicKey);
        final String message = getStrToSign();
        sign.update(message.getBytes(StandardCharsets.UTF_8));
        return sign.verify(this.signature);
      }
      catch(final NoSuchAlgorithmException e) {
        throw LogMgr.wrapMessage(e, "SHA256withRSA signature method not found");
      }
      catch(final InvalidKeyException e) {
        throw LogMgr.wrapMessage(e, "public Key invalid");
      }
      catch(final SignatureException e) {
        throw LogMgr.wrapMessage(e, "Signature check failed");
      }
    }
    throw LogMgr.newException("Unsupported JWT signature method %s", this.header.get("alg"));
  }

  /**
   * Rebuilds the three-part token from the stored strings, so a parsed token prints back with its
   * original header and body text.
   */
  @Override
  public String toString()
  {
    return PoolBuffers.getStringAndFreeStringBuilder(
        PoolBuffers.popStringBuilder()
          .append(this.headerStr)
          .append('.')
          .append(this.bodyStr)
          .append('.')
          .append(new String(b64urlencoder.encode(this.signature)))
        );
  }

  /**
   * Serialise une instance comme un JWT signé par elle-même
   *
   * @param key sert à signer l'instance
   * @return le JWT signé ; lève une exception en cas d'échec
   */
  public String getSelfSigned(final PrivateKey key) {
    // Signs the stored header and body with the given key and returns the new token string; this
    // instance's signature field is not changed, so toString still shows the earlier signature.
    if(this.header.get("alg").equals("RS256")) {
      try {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        final String start = PoolBuffers.getStringAndFreeStringBuilder(PoolBuffers.popStringBuilder().append(this.headerStr).append('.').append(this.bodyStr));
        signature.update(start.getBytes(StandardCharsets.UTF_8));
        return PoolBuffers.getStringAndFreeStringBuilder(PoolBuffers.popStringBuilder()
            .append(start).append('.')
            .append(b64urlencoder.encodeToString(signature.sign())));
      }
      catch(final NoSuchAlgorithmException e) {
        throw LogMgr.wrapMessage(e, "SHA256withRSA signature method not found");
      }
      catch(final InvalidKeyException e) {
        throw LogMgr.wrapMessage(e, "private Key invalid");
      }
      catch(final SignatureException e) {
        throw LogMgr.wrapMessage(e, "Signature generation failed");
      }
    }
    throw LogMgr.newException("Unsupported JWT signature method %s", this.header.get("alg"));
  }
}
