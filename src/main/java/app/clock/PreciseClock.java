package app.clock;

/**
 * A precise time source.
 */
public interface PreciseClock extends Clock {

  /**
   * Returns the current time in nanoseconds.
   */
  @Override
  @app.annotation.ClockApi
  public long nowNanos();
}
