/*
 * The log, info, warn and log…Pairs overloads differ only in level and arity; each passes
 * alternating keys and values to emit. emit writes to the FileSink stored by init, and mirrors the
 * record to logcat once setDebugTag is set; if neither is set, nothing is written. schedulePending
 * and cancelPending keep at most one delayed WARN record per event in the pending map, posted on a
 * main-looper Handler. A delayed record is logged only if it is still that event's entry when it
 * runs.
 */
package com.melrizo.optlog;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;

import logging.LogDirectory;

// The app's logger: every member formats one record through emit().
public final class Analytics {
    /**
     * Uses the device's default zone, with millisecond precision.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    /**
     * EnumMap is not thread-safe, so every access is inside synchronized (pending).
     */
    private static final Map<AnalyticsEvent, Runnable> pending = new EnumMap<>(AnalyticsEvent.class);
    private static volatile FileSink sink;
    private static volatile String debugTag;
    /**
     * Created on first use; mainHandler is called only inside synchronized (pending).
     */
    private static Handler handler;

    private Analytics() {
    }

    public static void init(LogDirectory directory, FileSink fileSink) {
        sink = fileSink;
    }

    public static void setDebugTag(String tag) {
        debugTag = tag;
    }

    public static void log(Tag tag, AnalyticsEvent event, Level level, Object... kv) {
        emit(level, tag, event, kv);
    }

    public static void log(Tag tag, AnalyticsEvent event, Object... kv) {
        emit(Level.INFO, tag, event, kv);
    }

    public static void info(Tag tag, AnalyticsEvent event, Object... kv) {
        emit(Level.INFO, tag, event, kv);
    }

    public static void warn(Tag tag, AnalyticsEvent event, Object... kv) {
        emit(Level.WARN, tag, event, kv);
    }

    public static void logTwoPairs(Tag tag, AnalyticsEvent event, String k1, Object v1, String k2, Object v2) {
        emit(Level.INFO, tag, event, k1, v1, k2, v2);
    }

    public static void logThreePairs(Tag tag, AnalyticsEvent event, String k1, Object v1, String k2, Object v2,
            String k3, Object v3) {
        emit(Level.INFO, tag, event, k1, v1, k2, v2, k3, v3);
    }

    public static void logFourPairs(Tag tag, AnalyticsEvent event, String k1, Object v1, String k2, Object v2,
            String k3, Object v3, String k4, Object v4) {
        emit(Level.INFO, tag, event, k1, v1, k2, v2, k3, v3, k4, v4);
    }

    public static void logTwoPairsAt(Tag tag, AnalyticsEvent event, Level level, String k1, Object v1,
            String k2, Object v2) {
        emit(level, tag, event, k1, v1, k2, v2);
    }

    public static void logFourPairsAt(Tag tag, AnalyticsEvent event, Level level, String k1, Object v1,
            String k2, Object v2, String k3, Object v3, String k4, Object v4) {
        emit(level, tag, event, k1, v1, k2, v2, k3, v3, k4, v4);
    }

    public static void logFourPairsWithLongAt(Tag tag, AnalyticsEvent event, Level level, String k1, Object v1,
            String k2, Object v2, String k3, Object v3, String k4, long v4) {
        // v4 is autoboxed into the varargs like the other values.
        emit(level, tag, event, k1, v1, k2, v2, k3, v3, k4, v4);
    }

    public static void logFivePairsAt(Tag tag, AnalyticsEvent event, Level level, String k1, Object v1,
            String k2, Object v2, String k3, Object v3, String k4, Object v4, String k5, Object v5) {
        emit(level, tag, event, k1, v1, k2, v2, k3, v3, k4, v4, k5, v5);
    }

    // Logs the event at WARN after the delay on the main looper unless cancelled; a new call replaces a pending one.
    public static void schedulePending(AnalyticsEvent event, long delayMs) {
        // The one-element array lets the lambda refer to itself, so its remove(event, self[0])
        // removes only its own entry.
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            synchronized (pending) {
                // A runnable that was replaced or cancelled finds another entry or none and logs
                // nothing, even if removeCallbacks came too late to stop it.
                if (!pending.remove(event, self[0])) return;
            }
            emit(Level.WARN, event.tag, event, "after_ms", delayMs);
        };
        synchronized (pending) {
            Handler h = mainHandler();
            Runnable old = pending.put(event, self[0]);
            // A new call cancels the old post, and its delay counts from now.
            if (old != null) h.removeCallbacks(old);
            h.postDelayed(self[0], delayMs);
        }
    }

    public static void cancelPending(AnalyticsEvent event) {
        synchronized (pending) {
            Runnable old = pending.remove(event);
            if (old != null) mainHandler().removeCallbacks(old);
        }
    }

    // Shortens a long id or url to its tail, which names the file: kept when up to 24 chars.
    public static Object fieldValue(String key, String value) {
        // Example: a 30-char value becomes "…" followed by its last 20 chars, 21 chars in all.
        if (value == null || value.length() <= 24) return value;
        return "…" + value.substring(value.length() - 20);
    }

    // Writes "time level tag event k=v k=v" to the file sink and mirrors it to logcat.
    public static void emit(Level level, Tag tag, AnalyticsEvent event, Object... kv) {
        StringBuilder sb = new StringBuilder();
        sb.append(level).append(' ').append(tag).append(' ').append(event);
        // With an odd count the last key prints with an empty value: ("a", 1, "b") gives " a=1
        // b=". A null kv gives just the level, tag and event.
        for (int i = 0; kv != null && i < kv.length; i += 2) {
            sb.append(' ').append(kv[i]).append('=');
            if (i + 1 < kv.length) sb.append(kv[i + 1]);
        }
        String line = sb.toString();
        FileSink s = sink;
        // Only the file line gets this timestamp; logcat adds its own.
        if (s != null) s.write(timestamp() + " " + line);
        String t = debugTag;
        if (t != null) Log.println(level.priority, t, line);
    }

    static String timestamp() {
        return TIME.format(Instant.now());
    }

    private static Handler mainHandler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }
}
