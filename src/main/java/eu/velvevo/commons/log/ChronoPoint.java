package eu.velvevo.commons.log;

import eu.velvevo.commons.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates count, min, max and total for one measured point; equality and ordering use the code
 * only, and fCode must not be null.
 */
@SuppressWarnings("rawtypes")
public class ChronoPoint implements Comparable {
  protected String fCode = null;
  protected String fDescription = null;
  protected boolean fEnabled = false;
  /**
   * A negative count means warm-up calls still to skip; addResult counts them up to 0 without
   * recording them.
   */
  protected int fCount;
  protected long fMin;
  protected long fMax;
  protected long fTotal;

  /**
   * Same measurement in nanoseconds. begin returns 0 when disabled, which end treats as "no
   * measure".
   */
  public static class ChronoPointNanos extends ChronoPoint {
    public ChronoPointNanos(String pCode, String pDescription) {
      super(pCode, pDescription);
    }

    public ChronoPointNanos(String pCode, boolean pEnabled) {
      super(pCode, pEnabled);
    }

    public TimeUnit getTimeUnit() {
      return TimeUnit.NANOSECONDS;
    }

    @Override
    public long begin() {
      return isEnabled() ? System.nanoTime() : 0;
    }

    @Override
    public long end(long pBeginTime) {
      if (pBeginTime > 0) {
        long vDuration = System.nanoTime() - pBeginTime;
        addResult(vDuration);
        return vDuration;
      } else
        return 0;
    }
  }

  //*** Constructors

  /**
   * @param pCode Chrono point Code.
   * @param pDescription Chrono point Description.
   */
  public ChronoPoint(String pCode, String pDescription) {
    fCode = pCode;
    fDescription = pDescription;
  }

  /**
   * @param pCode Chrono point Code.
   * @param pEnabled Whether the measure must be actually taken.
   */
  public ChronoPoint(String pCode, boolean pEnabled) {
    fCode = pCode;
    fEnabled = pEnabled;
  }

  //*** Getters/Setters

  /**
   * @return The ChronoPoint Code.
   */
  public String getCode() {
    return fCode;
  }

  /**
   * @return The ChronoPoint Description.
   */
  public String getDescription() {
    return fDescription;
  }

  /**
   * @return The time unit used to display the durations (MILLISECONDS by default)
   */
  public TimeUnit getTimeUnit() {
    return TimeUnit.MILLISECONDS;
  }

  /**
   * Whether the times of this Chrono point are actually measured.
   * @return true if actually enabled.
   */
  public boolean isEnabled() {
    return fEnabled;
  }

  /**
   * @param pDescription the Description to set.
   */
  public void setDescription(String pDescription) {
    fDescription = pDescription;
  }

  /**
   * @param pExcludeFirsts previous calls to be excluded (0 by default).
   * @return This object for chaining. 
   */
  synchronized public ChronoPoint setExcludeFirsts(int pExcludeFirsts) {
    if (pExcludeFirsts < 0) throw new IllegalArgumentException();
    // Only applies before any result: after setExcludeFirsts(2) the first two durations are
    // dropped.
    if (fCount == 0) fCount = -pExcludeFirsts;
    return this;
  }

  /**
   * @param pEnabled whether the times of this Chrono point are actually measured.
   */
  public void setEnabled(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  //*** Public methods

  /**
   * Call this method when beginning the measured treatments.
   * @return Begin time (in millisecondes elapsed since January 1st de 1970).
   */
  public long begin() {
    // -1 when disabled; end ignores any begin time that is not positive.
    return isEnabled() ? System.currentTimeMillis() : -1;
  }

  /**
   * Call this method when the measured treatments have ended.
   * @param pBeginTime The time returned by {@link #begin()}.
   * @return Measured duration (0 if no result was collected).
   */
  public long end(long pBeginTime) {
    if (pBeginTime > 0) {
      long vDuration = System.currentTimeMillis() - pBeginTime;
      addResult(vDuration);
      return vDuration;
    } else
      return 0;
  }

  synchronized protected void addResult(long pDuration) {
    if (fCount >= 0) {
      // The first counted result (fCount 0) seeds min and max; later ones widen them.
      if (fCount > 0) {
        if (fMin > pDuration) fMin = pDuration;
        if (fMax < pDuration) fMax = pDuration;
      } else {
        fMin = pDuration;
        fMax = pDuration;
      }
      fTotal += pDuration;
    }
    fCount++;
  }

  /**
   * Reset the results of this Chrono point.
   */
  public void reset() {
    // Also clears any pending exclusions set by setExcludeFirsts.
    synchronized (this) {
      fMin = 0;
      fMax = 0;
      fCount = 0;
      fTotal = 0;
    }
  }

  /**
   * @return true if some measure times have been collected.
   */
  public boolean hasMeasures() {
    return fCount > 0;
  }

  /**
   * @return The result computed from the collected times.
   */
  public ChronoPointResult computeResult() {
    return new ChronoPointResult(this);
  }

  public int compareTo(Object pObject) {
    return fCode.compareTo(((ChronoPoint) pObject).fCode);
  }

  public boolean equals(Object pObject) {
    if (pObject instanceof ChronoPoint) return fCode.equals(((ChronoPoint) pObject).fCode);
    return false;
  }

  /**
   * Result computed from the times collected by a Chrono point.
   */
  public static class ChronoPointResult {
    public ChronoPoint chrono;
    public long min;
    public long max;
    public long count;
    public long total;
    public long average;

    /**
     * Create the result from the current state of a chrono.
     * @param pChrono the chrono point to compute the result.
     */
    protected ChronoPointResult(ChronoPoint pChrono) {
      chrono = pChrono;
      synchronized (pChrono) {
        count = pChrono.fCount;
        min = pChrono.fMin;
        max = pChrono.fMax;
        total = pChrono.fTotal;
        // Integer average; 0 with no measures. The lock gives a consistent snapshot of all four
        // fields.
        average = pChrono.fCount > 0 ? pChrono.fTotal / pChrono.fCount : 0;
      }
    }

    /**
     * Format the result :
     *   - Average duration
     *   - Number of measures
     *   - Minimum duration
     *   - Maximum duration
     */
    @Override
    public String toString() {
      if (count > 1) {
        return formatDuration(average) + " / " + count + " measures (min=" + formatDuration(min) + ", max=" + formatDuration(max) + ").";
      } else if (count == 1) {
        return formatDuration(average) + " / 1 measure.";
      } else return "No measure.";
    }

    /**
     * Format a duration in the adapted unity of the parent ChronoPoint
     * @param pDuration the duration to format
     * @return the duration formatted as a string
     */
    public String formatDuration(long pDuration) {
      TimeUnit vUnit = chrono.getTimeUnit();
      List<String> vTime = new ArrayList<String>();
      // Runs once; breaks end it early. Parts are pushed low unit first, then reversed. Example in
      // ms: 3725004 gives "1:2:5s4ms".
      while (true) {
        if (vUnit == TimeUnit.NANOSECONDS) {
          vTime.add("ns");
          vTime.add(Long.toString(pDuration % 1000));
          pDuration = pDuration / 1000;
          if (pDuration == 0) break;
          vTime.add("µs");
          vTime.add(Long.toString(pDuration % 1000));
          pDuration = pDuration / 1000;
          if (pDuration == 0) break;
        }
        vTime.add("ms");
        vTime.add(Long.toString(pDuration % 1000));
        pDuration = pDuration / 1000;
        if (pDuration == 0) break;
        vTime.add("s");
        vTime.add(Long.toString(pDuration % 60));
        pDuration = pDuration / 60;
        if (pDuration == 0) break;
        vTime.add(":");
        vTime.add(Long.toString(pDuration % 60));
        pDuration = pDuration / 60;
        if (pDuration == 0) break;
        vTime.add(":");
        vTime.add(Long.toString(pDuration));
        break;
      }
      Collections.reverse(vTime);
      return CollectionUtil.join(vTime, new StringBuilder(), "", "").toString();
    }
  }
}
