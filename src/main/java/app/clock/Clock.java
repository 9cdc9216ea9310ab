package app.clock;

import java.util.concurrent.TimeUnit;

/**
 * A time source.
 */
public interface Clock {
  /**
   * Returns the current time in milliseconds, converted from {@link #nowNanos}.
   */
  @app.annotation.ClockApi
  public default long now() {
    // Truncates toward zero, so sub-millisecond remainders are lost: 1,999,999 ns gives 1 ms.
    return TimeUnit.NANOSECONDS.toMillis(nowNanos());
  }

  /**
   * Returns the current time in nanoseconds.
   */
  @app.annotation.ClockApi
  public long nowNanos();
}
