/*
 * Builds password digests and checks candidate passwords against stored ones, in two byte layouts.
 * The Scenari layout (ids below 100) hashes characters as raw bytes and may mix in the account, a
 * date and a fixed salt. The LDAP layout hashes UTF-8 bytes and stores any salt after the digest.
 * A stored digest starts with its method id byte, except the legacy 20-byte SC_SHA form. Instances
 * hold the method and salt rules for new digests, while verification reads the method back from
 * the stored bytes through findMethod, and export and import convert these arrays to and from
 * "{NAME}"-prefixed Base64 text.
 */
package eu.velvevo.commons.user;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.pools.PoolDigests;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.StringTokenizer;

public class PasswordHasher {
  
  /**
   * Each constant pairs a stored id, a JDK digest algorithm name and its output length in bytes;
   * all ids are at most 108, so they fit the signed byte cast in the constructor.
   */
  public enum HashMethod {
    SC_SHA(1, "SHA-1", 20),
    SC_SHA256(2, "SHA-256", 32),
    SC_SHA384(3, "SHA-384", 48),
    SC_SHA512(4, "SHA-512", 64),
    
    SHA(101, "SHA-1", 20),
    SSHA(102, "SHA-1", 20),
    SHA256(103, "SHA-256", 32),
    SSHA256(104, "SHA-256", 32),
    SHA384(105, "SHA-384", 48),
    SSHA384(106, "SHA-384", 48),
    SHA512(107, "SHA-512", 64),
    SSHA512(108, "SHA-512", 64);
    
    protected final byte fId;
    protected final int fDigestLen;

    protected final String fAlgo;
    protected final boolean fSc;
    protected final boolean fLdapSalted;
    
    HashMethod(int pId, String pAlgo, int pHashLen) {
      fId = (byte)pId;
      fAlgo = pAlgo;
      fDigestLen = pHashLen;
      // Ids 1 to 4 select the Scenari layout in digestPassword and compareDigestPassword.
      fSc = pId < 100;
      // Salted LDAP methods are recognized by name prefix alone: SSHA256 is salted, SHA256 and
      // SC_SHA256 are not.
      fLdapSalted = name().startsWith("SS");
    }
    
    public byte getId() {
      return fId;
    }
    
    public int getDigestLen() {
      return fDigestLen;
    }

    public String getDigestAlgo() {
      return fAlgo;
    }
    
    public boolean isScenari() {
      return fSc;
    }
    
    public boolean isLdapSalted() {
      return fLdapSalted;
    }
    
    public String exportPrefix() { // Name() en majuscule
      return "{" + name() + "}";
    }
    
    public String export(byte[] pHashedPwd) { // Name() en majuscule
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      vSb.append(exportPrefix());
      // Byte 0 holds the method id, except in the SC_SHA format.
      int vStart = this == SC_SHA ? 0 : 1;
      Base64.encode(vSb, pHashedPwd, vStart, pHashedPwd.length - vStart, Base64.MAP_RFC1521);
      return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }
  }
  
  /**
   * Legacy unsalted SC_SHA digest: each char feeds its complemented low byte then its high byte,
   * so 'A' (0x41) contributes 0xBE then 0x00, and the result is 20 bytes with no id prefix. On
   * failure the digest returns to the pool and the error is rethrown wrapped by LogMgr.
   */
  protected static byte[] digestPasswordSc41(String pPassword) {
    MessageDigest vMsgDigest = PoolDigests.popMd(HashMethod.SC_SHA.getDigestAlgo());
    try {
      int l = pPassword.length();
      for(int i = 0; i < l; i++) {
        int vC = pPassword.charAt(i);
        vMsgDigest.update((byte)(~vC));
        vMsgDigest.update((byte)(vC >>> 8));
      }
      return vMsgDigest.digest();
    } catch(Throwable e) {
      PoolDigests.freeMd(vMsgDigest);
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  
  /**
   * Legacy salted SC_SHA digest, fed in the order account, date, fixed salt, password, each
   * optional; the 20 bytes carry no id, matching the length test in findMethod.
   */
  protected static byte[] digestPasswordSc41(String pPassword, String pAccount, long pDate, byte[] pFixedSalt) {
    MessageDigest vMsgDigest = PoolDigests.popMd(HashMethod.SC_SHA.getDigestAlgo());
    try {
      if(pAccount != null) updateDigestSc(pAccount, vMsgDigest);
      
      // A zero date counts as absent; all eight bytes go in least significant first, unlike the
      // four-byte dates of the newer layouts.
      if(pDate != 0) {
        vMsgDigest.update((byte)pDate);
        vMsgDigest.update((byte)(pDate >>> 8));
        vMsgDigest.update((byte)(pDate >>> 16));
        vMsgDigest.update((byte)(pDate >>> 24));
        vMsgDigest.update((byte)(pDate >>> 32));
        vMsgDigest.update((byte)(pDate >>> 40));
        vMsgDigest.update((byte)(pDate >>> 48));
        vMsgDigest.update((byte)(pDate >>> 56));
      }
      
      if(pFixedSalt != null) vMsgDigest.update(pFixedSalt);
      
      if(pPassword != null) updateDigestSc(pPassword, vMsgDigest);
      
      return vMsgDigest.digest();
    } catch(Throwable e) {
      PoolDigests.freeMd(vMsgDigest);
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  
  /**
   * Scenari digest, fed in the order password, account, date, fixed salt, then written after the
   * method id, so SC_SHA256 yields 33 bytes starting with 2. No salt is stored, so verification
   * needs the same account, date and salt rules.
   */
  protected static byte[] digestPasswordSc(String pPassword, String pAccount, long pDate, byte[] pFixedSalt, HashMethod pMethod) {
    MessageDigest vMsgDigest = PoolDigests.popMd(pMethod.getDigestAlgo());
    try {
      updateDigestSc(pPassword, vMsgDigest);
      
      if(pAccount != null) updateDigestSc(pAccount, vMsgDigest);
      
      if(pDate != 0) {
        vMsgDigest.update((byte)pDate);
        vMsgDigest.update((byte)(pDate >>> 8));
        vMsgDigest.update((byte)(pDate >>> 16));
        vMsgDigest.update((byte)(pDate >>> 24));
      }
      
      if(pFixedSalt != null) vMsgDigest.update(pFixedSalt);
      
      byte[] vResult = new byte[1 + pMethod.getDigestLen()];
      vResult[0] = pMethod.getId();
      vMsgDigest.digest(vResult, 1, pMethod.getDigestLen());
      return vResult;
    } catch(Throwable e) {
      PoolDigests.freeMd(vMsgDigest);
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  
  /**
   * LDAP digest: UTF-8 password then, for SS methods only, the date's low four bytes and the fixed
   * salt, which are also appended after the digest so compareDigestPassword can recover them. For
   * example, SSHA256 with a date and an 8-byte salt gives 1 + 32 + 4 + 8 = 45 bytes. Unsalted
   * methods ignore date and salt and return 1 + digest length bytes.
   */
  protected static byte[] digestPasswordLdap(String pPassword, long pDate, byte[] pFixedSalt, HashMethod pMethod) {
    MessageDigest vMsgDigest = PoolDigests.popMd(pMethod.getDigestAlgo());
    try {
      int vLenBytes = 1 + pMethod.getDigestLen(); // Id + digest
      byte[] vResult;
      
      if(pPassword != null) updateDigestLdap(pPassword, vMsgDigest);
      
      if(pMethod.isLdapSalted()) {
        int vOffset = vLenBytes;
        vLenBytes += (pDate != 0 ? 4: 0)
                  + (pFixedSalt != null ? pFixedSalt.length : 0);
        vResult = new byte[vLenBytes];
        if(pDate != 0) {
          vMsgDigest.update((byte)pDate);
          vMsgDigest.update((byte)(pDate >>> 8));
          vMsgDigest.update((byte)(pDate >>> 16));
          vMsgDigest.update((byte)(pDate >>> 24));
          vResult[vOffset++] = (byte)pDate;
          vResult[vOffset++] = (byte)(pDate >>> 8);
          vResult[vOffset++] = (byte)(pDate >>> 16);
          vResult[vOffset++] = (byte)(pDate >>> 24);
        }
        if(pFixedSalt != null) {
          vMsgDigest.update(pFixedSalt);
          System.arraycopy(pFixedSalt, 0, vResult, vOffset, pFixedSalt.length);
        }
      } else {
        vResult = new byte[vLenBytes];
      }
      vResult[0] = pMethod.getId();
      vMsgDigest.digest(vResult, 1, pMethod.getDigestLen());
      return vResult;
    } catch(Throwable e) {
      PoolDigests.freeMd(vMsgDigest);
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  
  /**
   * A null password adds nothing, so it hashes like an empty one.
   */
  protected static void updateDigestLdap(String pPassword, MessageDigest pMsgDigest) {
    if(pPassword != null) {
      pMsgDigest.update(pPassword.getBytes(StandardCharsets.UTF_8));
    }
  }
  
  /**
   * Feeds each char's low byte and adds the high byte only above 127: "Ab" gives 0x41 0x62, while
   * 'é' (0xE9) gives 0xE9 0x00.
   */
  protected static void updateDigestSc(String pPassword, MessageDigest pMsgDigest) {
    if(pPassword != null) {
      int l = pPassword.length();
      for(int i = 0; i < l; i++) {
        int vC = pPassword.charAt(i);
        pMsgDigest.update((byte)vC);
        if(vC > 127) pMsgDigest.update((byte)(vC >>> 8));
      }
    }
  }
  
  /**
   * Any 20-byte array is taken as legacy SC_SHA whatever its first byte; otherwise byte 0 is the
   * id. Null, empty or unknown ids give null, and negative bytes fall in the first branch and
   * match nothing.
   */
  protected static HashMethod findMethod(byte[] pHashedPwd) {
    if(pHashedPwd == null || pHashedPwd.length == 0) return null;
    if(pHashedPwd.length == HashMethod.SC_SHA.fDigestLen) return HashMethod.SC_SHA;
    byte vId = pHashedPwd[0];
    if(vId < 100) {
      if(vId == HashMethod.SC_SHA256.fId) return HashMethod.SC_SHA256;
      if(vId == HashMethod.SC_SHA384.fId) return HashMethod.SC_SHA384;
      if(vId == HashMethod.SC_SHA512.fId) return HashMethod.SC_SHA512;
      if(vId == HashMethod.SC_SHA.fId) return HashMethod.SC_SHA; // Shouldn't be used
    } else {
      if(vId == HashMethod.SSHA.fId) return HashMethod.SSHA;
      if(vId == HashMethod.SHA.fId) return HashMethod.SHA;
      if(vId == HashMethod.SSHA256.fId) return HashMethod.SSHA256;
      if(vId == HashMethod.SHA256.fId) return HashMethod.SHA256;
      if(vId == HashMethod.SSHA384.fId) return HashMethod.SSHA384;
      if(vId == HashMethod.SHA384.fId) return HashMethod.SHA384;
      if(vId == HashMethod.SSHA512.fId) return HashMethod.SSHA512;
      if(vId == HashMethod.SHA512.fId) return HashMethod.SHA512;
    }
    return null;
  }
  
  /**
   * Gives "" for null, empty or unrecognized input.
   */
  public static String exportHashPassword(byte[] pInternalHashPwd) {
    if(pInternalHashPwd == null || pInternalHashPwd.length == 0) return "";
    HashMethod vMeth = findMethod(pInternalHashPwd);
    return vMeth != null ? vMeth.export(pInternalHashPwd) : "";
  }
  
  /**
   * Text without a leading brace is decoded as raw Base64 with no id added, so it is recognized
   * later only if it is 20 bytes long or already starts with an id. For "{sha256}..." the name is
   * upper-cased, the rest decoded, and id 103 prepended. A name that is no HashMethod constant
   * makes valueOf throw IllegalArgumentException.
   */
  public static byte[] importHashPassword(String pHashedKey) {
    if(pHashedKey == null || pHashedKey.isEmpty()) return null;
    if(pHashedKey.charAt(0) != '{') { // Not prefixed: raw Base64 hash
      return Base64.decodeToBytes(pHashedKey);
    }
    int vEndType = pHashedKey.indexOf('}', 2);
    String vType = pHashedKey.substring(1, vEndType).toUpperCase();
    HashMethod vMethod = HashMethod.valueOf(vType);
    byte[] vEnc = Base64.decodeToBytes(pHashedKey.substring(vEndType+1));
    if(vMethod == HashMethod.SC_SHA) return vEnc; // No method id in this format
    byte[] vResult = new byte[vEnc.length+1];
    vResult[0] = vMethod.getId();
    System.arraycopy(vEnc, 0, vResult, 1, vEnc.length);
    return vResult;
  }
  
  /**
   * A byte array comes back as the same instance, unconverted; any other object is parsed through
   * its toString().
   */
  public static byte[] importHashPassword(Object pHashedKey) {
    if(pHashedKey == null) return null;
    if(pHashedKey instanceof byte[]) return (byte[])pHashedKey;
    return importHashPassword(pHashedKey.toString());
  }
  
  /**
   * Used only for new digests; verification takes the method from the stored bytes.
   */
  protected HashMethod fMethodForDigest;
  /**
   * The salt rules apply to digesting and to Scenari and SC_SHA verification, and each part is
   * hashed only when its rule is set.
   */
  protected boolean fSaltWithAccount;
  protected boolean fSaltWithDt;
  protected byte[] fSaltWithFixedDatas;
  
  public PasswordHasher() {
    setMethodForDigest(HashMethod.SC_SHA256);  // par défaut
  }
  
  public PasswordHasher(boolean pEncryptAddAccount, boolean pEncryptAddDt, byte[] pEncryptAddSalt) {
    setMethodForDigest(HashMethod.SC_SHA256);  // par défaut
    fSaltWithAccount = pEncryptAddAccount;
    fSaltWithDt = pEncryptAddDt;
    fSaltWithFixedDatas = pEncryptAddSalt;
  }
  
  /**
   * Account salting stays false here, which matters only for Scenari methods since LDAP ones never
   * hash the account.
   */
  public PasswordHasher(HashMethod pHashMethod, boolean pEncryptAddDt, byte[] pEncryptAddSalt) {
    setMethodForDigest(pHashMethod);
    fSaltWithDt = pEncryptAddDt;
    fSaltWithFixedDatas = pEncryptAddSalt;
  }
  
  public byte[] digestPassword(String pPassword, String pAccount, long pDate) {
    return digestPassword(pPassword, pAccount, pDate, fMethodForDigest);
  }
  
  /**
   * Recomputes with the method found in pDigest rather than the configured one, so digests made
   * with older methods still verify. Null or unrecognized digests give false.
   */
  public boolean compareDigestPassword(String pPassword, String pAccount, long pDate, byte[] pDigest) {
    if(pDigest == null) return false;
    HashMethod vMethod = findMethod(pDigest);
    if(vMethod == null) return false;
    // Uses the unsalted legacy encoding when no salt rule is set, otherwise the salted one.
    if(vMethod == HashMethod.SC_SHA) {
      if(!isSalted()) return Arrays.equals(pDigest, digestPasswordSc41(pPassword));
      return Arrays.equals(pDigest, digestPasswordSc41(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas));
    }
    if(vMethod.isScenari()) return Arrays.equals(pDigest, digestPasswordSc(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, vMethod));
    if(!vMethod.isLdapSalted()) return Arrays.equals(pDigest, digestPasswordLdap(pPassword, 0, null, vMethod));
    // Salted LDAP digests carry their salt: every byte after id and digest is rehashed after the
    // password, so the instance's date and fixed-salt settings play no part here.
    MessageDigest vMd = PoolDigests.popMd(vMethod.getDigestAlgo());
    try {
      updateDigestLdap(pPassword, vMd);
      int vSaltStart = 1 + vMethod.getDigestLen();
      vMd.update(pDigest, vSaltStart, pDigest.length - vSaltStart);
      byte[] vHash = vMd.digest();
      // Skips the id byte by comparing the fresh digest with stored bytes 1 to digest length.
      for(int i=0; i<vHash.length; i++) {
        if(vHash[i] != pDigest[i+1]) return false;
      }
      return true;
    } catch(Throwable e) {
      PoolDigests.freeMd(vMd);
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  
  /**
   * SC_SHA is refused for new digests but can still be verified.
   */
  public void setMethodForDigest(HashMethod pMethodForDigest) {
    if(pMethodForDigest == HashMethod.SC_SHA) throw new ScException("Method deprecated for new password hashing : " + pMethodForDigest);
    fMethodForDigest = pMethodForDigest;
  }
  
  public void setSaltWithAccount(boolean pEncryptAddAccount) {
    fSaltWithAccount = pEncryptAddAccount;
  }
  
  public void setSaltWithFixedDatas(byte[] pEncryptAddSalt) {
    fSaltWithFixedDatas = pEncryptAddSalt;
  }
  
  public void setSaltWithDt(boolean pEncryptAddDt) {
    fSaltWithDt = pEncryptAddDt;
  }
  
  /**
   * Parses ';'-separated rules: "account", "creationDate", "suffix=" followed by URI-encoded text
   * stored as UTF-8 salt bytes, and "method=" followed by the exact, case-sensitive constant name,
   * e.g. "account;method=SSHA512". Rules only switch salting on, never off.
   */
  public void setHashRules(String pHashRules) {
    StringTokenizer vSt = new StringTokenizer(pHashRules, ";");
    while(vSt.hasMoreElements()) {
      String vWord = vSt.nextToken();
      if(vWord.equals("account")) {
        fSaltWithAccount = true;
      } else if(vWord.equals("creationDate")) {
        fSaltWithDt = true;
      } else if(vWord.startsWith("suffix=")) {
        try {
          // If decoding fails, the error is logged and the previous fixed salt is kept.
          fSaltWithFixedDatas = HUrl.decodeURI(vWord, "suffix=".length(), vWord.length(), "UTF-8").getBytes("UTF-8");
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      } else if(vWord.startsWith("method=")) {
        int vStart = "method=".length();
        // An unknown name (IllegalArgumentException) or SC_SHA (ScException) ends the parse by
        // throwing, with earlier rules already applied.
        setMethodForDigest(HashMethod.valueOf(vWord.substring(vStart)));
      } else {
        LogMgr.publishException("Hashing password salt definition unknown : '%s' in '%s'" ,vWord, pHashRules);
      }
    }
  }
  
  /**
   * An empty fixed-salt array still counts as salted.
   */
  public boolean isSalted() {
    return fSaltWithAccount || fSaltWithDt || fSaltWithFixedDatas != null;
  }
  
  /**
   * Scenari methods get account, date and fixed salt; LDAP methods get only date and fixed salt,
   * each gated by its flag.
   */
  protected byte[] digestPassword(String pPassword, String pAccount, long pDate, HashMethod pMethod) {
    if(pMethod.isScenari()) {
      return digestPasswordSc(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, pMethod);
    } else {
      return digestPasswordLdap(pPassword, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, pMethod);
    }
  }
  
  /**
   * Prints each pooled digest's algorithm and length, then verifies three LDAP-format hashes with
   * a default hasher, whose SC_SHA256 setting does not matter because the method is read from each
   * hash.
   */
  public static void main(String[] args) {
    try {
      MessageDigest vMd;
      
      vMd = PoolDigests.popMdSHA1();
      System.out.println("SHA-1::" + vMd.getAlgorithm() + " - " + vMd.getDigestLength());
      PoolDigests.freeMd(vMd);
      
      vMd = PoolDigests.popMdSHA256();
      System.out.println("SHA-256::" + vMd.getAlgorithm() + " - " + vMd.getDigestLength());
      PoolDigests.freeMd(vMd);
      
      vMd = PoolDigests.popMdSHA384();
      System.out.println("SHA-384::" + vMd.getAlgorithm() + " - " + vMd.getDigestLength());
      PoolDigests.freeMd(vMd);
      
      vMd = PoolDigests.popMdSHA512();
      System.out.println("SHA-512::" + vMd.getAlgorithm() + " - " + vMd.getDigestLength());
      PoolDigests.freeMd(vMd);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
    byte[] vHash;
    // SHA 512 de "secret"
    vHash = importHashPassword("{SHA512}vSsar3708Jvp9Szi2NWZZ02Bqp1qRCFpbcTZPdBhnWgs5WtNZKnvCXdhztmeD2cmW192CF5bDufKRpayrW/isg==");
    System.out.println("compareDigestPassword:::" + new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
    
    // SHA 384 de "secret"
    vHash = importHashPassword("{SHA384}WKd1ukESvjAFrkQHznV9iP2nHUBJe7gCbsrFTU4//HIyzo3jq1rLMK45dg/ufFPt");
    System.out.println("compareDigestPassword:::" + new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
    
    // SHA 256 de "secret"
    vHash = importHashPassword("{SHA256}K7gNU3sdo+OL0wNhqoVWhr3g6s1xYv72ol/pe/Unols=");
    System.out.println("compareDigestPassword:::" + new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
  }
}
