package app.audio;

/**
 * Clock and delayed tasks for the overlay timers (buffer timeouts, watchdogs, fade ticks).
 * {@link HandlerScheduler} runs them on the main looper.
 */
interface Scheduler {

  /**
   * Delays given to postDelayed are measured on this clock, in milliseconds.
   */
  long nowMillis();

  void cancel(Runnable task);

  void postDelayed(Runnable task, long delayMs);
}
