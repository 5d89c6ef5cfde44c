/*
 * Hands out MessageDigest instances by algorithm name. Each pop creates a fresh instance and
 * freeMd does nothing, so no digest state is shared between callers.
 */
package eu.velvevo.commons.pools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * Fournit les MessageDigest. Chaque demande en crée un nouveau : la libération ne fait rien.
 */
public class PoolDigests
{

  public static MessageDigest popMd(String pAlgo)
  {
    try {
      return MessageDigest.getInstance(pAlgo);
    }
    catch(NoSuchAlgorithmException e) {
      // An unknown algorithm name surfaces as a wrapped unchecked exception.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Does nothing, because instances are never reused.
   */
  public static void freeMd(MessageDigest pMd)
  {
  }

  public static MessageDigest popMdSHA1()
  {
    return popMd("SHA-1");
  }

  public static MessageDigest popMdSHA256()
  {
    return popMd("SHA-256");
  }

  public static MessageDigest popMdSHA384()
  {
    return popMd("SHA-384");
  }

  public static MessageDigest popMdSHA512()
  {
    return popMd("SHA-512");
  }
}
