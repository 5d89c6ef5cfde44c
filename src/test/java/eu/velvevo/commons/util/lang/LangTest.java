/*
 * Checks assorted file and language helpers: recursive delete, byte-size formatting,
 * interrupt-aware delete retries, reference-counted shared zip file systems, per-key locks, char
 * sequence views, option arrays, class loading and the halt exception. The SharedFs part pairs
 * each getFs with one close, and the file system stays open until its last holder closes.
 */
package eu.velvevo.commons.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.commons.util.path.SharedFs;

class LangTest {

  @Test
  void filesAreReadDeletedAndSized(@TempDir File pDir) throws Exception {
    File vTree = new File(pDir, "t/u");
    vTree.mkdirs();
    Path vFile = new File(vTree, "f.txt").toPath();
    Files.writeString(vFile, "héllo", StandardCharsets.UTF_8);
    assertEquals("héllo", FileUtils.getAsCharBuffer(vFile, StandardCharsets.UTF_8).toString());
    // Deleting the parent removes the nested directory and its file.
    assertTrue(FileUtils.deleteFiles(new File(pDir, "t")));
    assertFalse(new File(pDir, "t").exists());
    // 1,048,576 is 1024 × 1024 and 1536 is 1.5 × 1024, so the units step by 1024; the "fr" locale
    // gives the French unit name.
    assertEquals("1 MB", FileUtils.formatByteSize(1048576L, null, null, "en", null));
    assertEquals("1.5 KB", FileUtils.formatByteSize(1536L, null, null, "en", null));
    assertEquals("1 Octet", FileUtils.formatByteSize(1L, null, null, "fr", null));
    // Its delete always fails, so every retry in tryDeleteFiles fails too.
    File vStuck = new File(pDir, "stuck") {
      @Override
      public boolean delete() { return false; }
    };
    vStuck.createNewFile();
    Thread.currentThread().interrupt();
    assertFalse(FileUtils.tryDeleteFiles(vStuck, 3));
    // The interrupt status set before the call must still be set afterwards; Thread.interrupted
    // also clears it so it does not reach later tests.
    assertTrue(Thread.interrupted());
  }

  @Test
  void sharedZipFileSystemsAreCountedAndReopened(@TempDir File pDir) throws Exception {
    URI vUri = SharedFs.toJarUri(new File(pDir, "a.zip").toURI());
    // The create flag lets the zip file system make the archive on first open.
    Map<String, String> vCreate = Map.of("create", "true");
    SharedFs vFirst = SharedFs.getFs(vUri, vCreate);
    SharedFs vSecond = SharedFs.getFs(vUri, vCreate);
    assertSame(vFirst, vSecond);
    Files.writeString(vFirst.getFs().getPath("/x.txt"), "x");
    // Closing one of two holders keeps the shared file system open; only the last close shuts it.
    vSecond.close();
    assertTrue(vFirst.getFs().isOpen());
    vFirst.close();
    assertFalse(vFirst.getFs().isOpen());

    SharedFs vOld = SharedFs.getFs(vUri);
    // Forcing the close drops the shared entry, so the next getFs opens a fresh instance while
    // vOld is still held, and closing vOld later leaves the new one in place.
    SharedFs.forceCloseFs(vUri);
    SharedFs vNew = SharedFs.getFs(vUri);
    assertNotSame(vOld, vNew);
    vOld.close();
    SharedFs vAgain = SharedFs.getFs(vUri);
    assertSame(vNew, vAgain);
    assertEquals("x", Files.readString(vAgain.getFs().getPath("/x.txt")));
    vAgain.close();
    vNew.close();

    // Two threads taking and closing the same archive never block each other nor open it twice.
    AtomicBoolean vFailed = new AtomicBoolean();
    Thread[] vThreads = {new Thread(() -> useMany(vUri, vFailed)), new Thread(() -> useMany(vUri, vFailed))};
    for (Thread vThread : vThreads) {
      // Daemon threads cannot keep the JVM alive if they hang; the 20-second join then fails the
      // test instead.
      vThread.setDaemon(true);
      vThread.start();
    }
    for (Thread vThread : vThreads) {
      vThread.join(20000);
      assertFalse(vThread.isAlive());
    }
    assertFalse(vFailed.get());
  }

  static void useMany(URI pUri, AtomicBoolean pFailed) {
    for (int i = 0; i < 300 && !pFailed.get(); i++) {
      try (SharedFs vFs = SharedFs.getFs(pUri)) {
        if (!vFs.getFs().isOpen()) pFailed.set(true);
      } catch (Exception e) {
        pFailed.set(true);
      }
    }
  }

  @Test
  void smallHelpers() throws Exception {
    KeyLock<String> vLocks = new KeyLock<>();
    vLocks.lock("k");
    assertFalse(vLocks.tryAcquire("k", 10, TimeUnit.MILLISECONDS));
    assertTrue(vLocks.tryAcquire("other"));
    vLocks.unlock("k");
    assertTrue(vLocks.tryAcquire("k"));

    assertEquals(null, LangKt.nullIfEmpty(""));
    assertEquals("bc", new CharSeq("abcd".toCharArray(), 1, 2).toString());
    // Equality and hash follow the visible characters, not the backing array or offset.
    assertEquals(1, new HashSet<>(List.of(new CharSeq("abcd".toCharArray(), 1, 2), new CharSeq("xbc".toCharArray(), 1, 2))).size());
    // charAt is relative to the start offset, so index 2 from offset 1 reads 'd'.
    assertEquals('d', new CharSeq("abcd".toCharArray(), 1, 3).charAt(2));
    assertTrue(Options.isTrue(new Object[] {"full", "true"}, "full"));
    assertEquals(Map.of("a", 1), Options.toMap("a", 1));
    assertSame(String.class, ClassLoading.forName("java.lang.String"));
    // forName wraps the ClassNotFoundException in a RuntimeException; unwrap hands back the cause
    // so it can be rethrown.
    assertThrows(ClassNotFoundException.class, () -> { throw TunneledException.unwrap(assertThrows(RuntimeException.class, () -> ClassLoading.forName("no.Such"))); });
    assertSame(HaltException.SINGLETON, assertThrows(HaltException.class, () -> { throw HaltException.SINGLETON; }));
    assertEquals(0, HaltException.SINGLETON.getStackTrace().length);
  }
}
