/*
 * Serialises work per key using a map of one-permit semaphores, and drops each entry once no
 * caller holds it or waits on it. Every caller first registers through getLock, which counts it on
 * the key's entry. It is uncounted by unlock, or by abortLock when acquiring fails, and the entry
 * leaves the map when its count reaches zero.
 */
package eu.velvevo.commons.util.lang

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Equivalent d'un SynchronisedMap de verrous
 * qui s'auto-nettoie.
 */
public open class KeyLock<K> {

  protected val map = ConcurrentHashMap<K, Lock>()

  /**
   * Verrouille la clé
   */
  @Throws(InterruptedException::class)
  public fun lock(key: K) {
    val l = getLock(key)
    try {
      l.acquire()
    } catch (e: InterruptedException) {
      abortLock(key, l)
      throw e
    }
  }

  /**
   * Verrouille la clé
   */
  public fun lockUninterruptibly(key: K) {
    getLock(key).acquireUninterruptibly()
  }

  public fun tryAcquire(key: K): Boolean {
    val l = getLock(key)
    return (l.tryAcquire()
      .also {
        if (!it) {
          abortLock(key, l)
        }
      })
  }

  public fun tryAcquire(key: K, timeout: Long, unit: TimeUnit): Boolean {
    val l = getLock(key)
    return (l.tryAcquire(timeout, unit)
      .also {
        if (!it) {
          abortLock(key, l)
        }
      })
  }

  /**
   * Déverrouille la clé
   */
  public fun unlock(key: K) {
    // Example: two threads lock the same key, so the count is 2. The first unlock leaves 1 and
    // wakes the second thread, whose unlock brings it to 0 and removes the entry.
    map.computeIfPresent(key) { _, lock ->
      lock.count--
      lock.release()
      if (lock.count > 0) lock else null
    }
  }

  protected fun getLock(key: K): Lock {
    return map.compute(key) { _, l ->
      val lock = l ?: Lock()
      lock.count += 1
      lock
    }!!
  }

  protected fun abortLock(key: K, l: Lock) {
    map.computeIfPresent(key) { _, lock ->
      if (l === lock) lock.count -= 1
      if (lock.count > 0) lock else null
    }
  }

  protected class Lock : Semaphore(1) {
    var count = 0
  }
}
