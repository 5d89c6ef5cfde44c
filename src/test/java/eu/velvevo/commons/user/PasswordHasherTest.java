/*
 * Runs PasswordHasher.main and checks its exact console output, which lists each SHA digest with
 * its length in bytes and three comparison results.
 */
package eu.velvevo.commons.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

  @Test
  void mainPrintsDigestsAndComparisons() {
    PrintStream vOut = System.out;
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so later tests print normally
    // even if main throws.
    System.setOut(new PrintStream(vBytes, true, StandardCharsets.UTF_8));
    try {
      PasswordHasher.main(new String[0]);
    } finally {
      System.setOut(vOut);
    }
    // Line separators are normalized to \n so the check holds on any platform; the final empty
    // entry stands for the last newline.
    assertEquals(String.join("\n", "SHA-1::SHA-1 - 20", "SHA-256::SHA-256 - 32", "SHA-384::SHA-384 - 48", "SHA-512::SHA-512 - 64",
        "compareDigestPassword:::true", "compareDigestPassword:::true", "compareDigestPassword:::true", ""),
        vBytes.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
  }
}
