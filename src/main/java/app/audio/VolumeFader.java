package app.audio;

/**
 * The background-music volume ramp.
 * <p>
 * All times are scheduler milliseconds ({@link Scheduler#nowMillis()}). Interpolation is
 * geometric — linear in dB.
 */
final class VolumeFader {

  interface VolumeSink {
    void apply(float volume);
  }

  private static final long STEP_MS = 20;  // ~50Hz

  private final Scheduler scheduler;
  private final VolumeSink sink;

  private float volume;             // the volume last applied to the sink
  private long startTime;           // when this fade actually begins — scheduler ms
  private long fadeDurationMs;
  private float targetVolume;
  private float startVolume;
  private boolean fading;

  /**
   * One Runnable instance, so cancel() removes exactly the ticks that were posted.
   */
  private final Runnable tick = this::onTick;

  VolumeFader(Scheduler scheduler, VolumeSink sink, float initialVolume) {
    this.scheduler = scheduler;
    this.sink = sink;
    volume = initialVolume;
    targetVolume = initialVolume;
  }

  /**
   * Volumes interpolate geometrically (linear in dB); results at or below 0.001 become 0.
   */
  static float interpolateVolume(float from, float to, float progress) {
    if (progress <= 0f) {
      return from;
    }
    if (progress >= 1f) {
      return to;
    }
    // Volumes are floored at 0.001 (-60 dB) so that 0 gives a finite log. Example: 1 to 0.01 at
    // progress 0.5 is 0 dB to -40 dB; the midpoint of -20 dB gives 0.1.
    double fromDb = 20.0 * Math.log10(Math.max(from, 0.001f));
    double toDb = 20.0 * Math.log10(Math.max(to, 0.001f));
    float result = (float) Math.pow(10.0, (fromDb + progress * (toDb - fromDb)) / 20.0);
    return result <= 0.001f ? 0f : result;
  }

  private void onTick() {
    if (!fading) {
      return;
    }
    long now = scheduler.nowMillis();
    long elapsed = now - startTime;
    if (elapsed < 0) {
      // A delayed fade's start moment is still in the future — wait for it.
      scheduler.postDelayed(tick, -elapsed);
      return;
    }
    // fadeDurationMs is at least 1, so this division never divides by zero.
    float progress = Math.min(1f, (float) elapsed / fadeDurationMs);
    if (progress >= 1f) {
      fading = false;
      volume = targetVolume;
      sink.apply(targetVolume);
      return;
    }
    volume = interpolateVolume(startVolume, targetVolume, progress);
    sink.apply(volume);
    // The last step is shortened so the final tick lands on the end time. Example: a 450ms fade at
    // elapsed 440 ticks again in 10ms.
    scheduler.postDelayed(tick, Math.min(STEP_MS, fadeDurationMs - elapsed));
  }

  /** Stops any running fade. */
  void cancel() {
    scheduler.cancel(tick);
    fading = false;
  }

  /**
   * Fades from the current volume to {@code targetVolume} over {@code durationMs}, after
   * {@code delayMs}. Immediate (cancels any fade, no scheduling) when both are ≤ 0.
   */
  void fadeTo(float targetVolume, long delayMs, long durationMs) {
    cancel();
    this.targetVolume = targetVolume;
    if (durationMs <= 0 && delayMs <= 0) {
      setVolumeNow(targetVolume);
      return;
    }
    // Already at the target, so no tick is scheduled and fading stays false.
    if (volume == targetVolume) {
      return;  // already there
    }
    startVolume = volume;
    // A negative delay counts as none; the first tick then comes after one step, or after the
    // whole fade if that is shorter.
    startTime = scheduler.nowMillis() + Math.max(0, delayMs);
    this.fadeDurationMs = Math.max(1, durationMs);
    fading = true;
    scheduler.postDelayed(tick, delayMs > 0 ? delayMs : Math.min(STEP_MS, this.fadeDurationMs));
  }

  /** Jumps to {@code newVolume} without fading. */
  void setVolumeNow(float newVolume) {
    cancel();
    volume = newVolume;
    targetVolume = newVolume;
    sink.apply(newVolume);
  }

  /** The volume the current fade ends at. */
  float getTargetVolume() {
    return targetVolume;
  }

  float getVolume() {
    return volume;
  }
}
