/*
 * Runs the overlay timers on a main-looper Handler, with uptime milliseconds as the clock, the
 * same time base the Handler uses for its delays.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** {@link Scheduler} on the main looper. */
final class HandlerScheduler implements Scheduler {

  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public long nowMillis() {
    return SystemClock.uptimeMillis();
  }

  @Override
  public void cancel(Runnable task) {
    handler.removeCallbacks(task);
  }

  @Override
  public void postDelayed(Runnable task, long delayMs) {
    // Negative delays are clamped to 0 and run as soon as possible.
    handler.postDelayed(task, Math.max(0, delayMs));
  }
}
