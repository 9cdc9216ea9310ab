/*
 * Exposes two fixed durations in nanoseconds, each converted once by TimeUnit when the class loads
 * and read through static getters.
 */
package app.common;

import java.util.concurrent.TimeUnit;

/**
 * Common timeout values.
 */
public abstract class Timeouts {

  public static final long getDelayNanos() {
    return delayNanos;
  }

  /**
   * Three seconds gives 3,000,000,000 ns, which is held as a float.
   */
  public static final float getTimeoutNanos() {
    return timeoutNanos;
  }

  /** General delay constant. */
  private static final long delayNanos = TimeUnit.NANOSECONDS.convert(20L, TimeUnit.MILLISECONDS);

  /** General timeout constant. */
  private static final float timeoutNanos = TimeUnit.NANOSECONDS.convert(3L, TimeUnit.SECONDS);
}
