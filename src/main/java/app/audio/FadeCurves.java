package app.audio;

/** Crossfade timing and the equal-power gain curves of {@link CrossfadePlayer}. */
final class FadeCurves {

    private FadeCurves() {
    }

    /** True when the track is known and longer than two fades. */
    static boolean isLongEnough(long durationMs, long fadeMs) {
        return fadeMs > 0 && durationMs > 2 * fadeMs;
    }

    /** The position where the crossfade starts: one fade before the end. */
    static long fadePoint(long durationMs, long fadeMs) {
        return Math.max(0, durationMs - fadeMs);
    }

    /** Fade progress from 0 to 1; 1 when there is no fade length. */
    static float progress(long positionMs, long fadeStartMs, long fadeDurationMs) {
        if (fadeDurationMs <= 0) return 1f;
        return Math.max(0f, Math.min(1f, (float) (positionMs - fadeStartMs) / fadeDurationMs));
    }

    static float outgoingGain(float p, float max) {
        return p >= 1f ? 0f : max * (float) Math.cos(p * Math.PI / 2);
    }

    static float incomingGain(float p, float max) {
        return p >= 1f ? max : max * (float) Math.sin(p * Math.PI / 2);
    }
}
