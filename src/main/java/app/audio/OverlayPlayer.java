package app.audio;

/** A player for one message song played over the background music. */
interface OverlayPlayer {

  interface Marker {}

  /** Callbacks of an {@link OverlayPlayer}. */
  interface OverlayListener {
    void onReady(OverlayPlayer overlay);
    void onEnded(OverlayPlayer overlay);
    void onFailed(OverlayPlayer overlay);
  }

  /**
   * Starts loading {@code url}; the listener is told when it is ready, has ended or has failed.
   */
  void prepare(String url);

  void start();

  /** Stops and releases the player. */
  void stop();

  /**
   * Callers treat 0 as unknown and arm a fixed fallback watchdog.
   */
  long getDurationMs();
}
