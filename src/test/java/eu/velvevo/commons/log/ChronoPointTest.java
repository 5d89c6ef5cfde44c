/*
 * Checks ChronoPoint statistics and duration formatting, in milliseconds and in nanoseconds.
 */
package eu.velvevo.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChronoPointTest {

  @Test
  void measuresAndFormats() {
    // One measure is excluded, the first, 99, so 10 and 30 average to 20 over 2.
    ChronoPoint vChrono = new ChronoPoint("c", true).setExcludeFirsts(1);
    vChrono.addResult(99);
    vChrono.addResult(10);
    vChrono.addResult(30);
    assertEquals("20ms / 2 measures (min=10ms, max=30ms).", vChrono.computeResult().toString());
    // 3725004 ms is 1 h, 2 min, 5 s and 4 ms.
    assertEquals("1:2:5s4ms", vChrono.computeResult().formatDuration(3725004));
    assertEquals("2s5ms", vChrono.computeResult().formatDuration(2005));

    ChronoPoint.ChronoPointNanos vNanos = new ChronoPoint.ChronoPointNanos("n", true);
    assertTrue(vNanos.end(vNanos.begin()) > 0);
    assertEquals("1ms2µs3ns", vNanos.computeResult().formatDuration(1002003));
    // A disabled point measures nothing, so end returns 0.
    assertEquals(0, new ChronoPoint("off", false).end(new ChronoPoint("off", false).begin()));
  }
}
