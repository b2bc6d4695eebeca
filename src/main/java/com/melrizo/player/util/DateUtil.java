package com.melrizo.player.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {
    private DateUtil() {
    }

    /** Epoch ms of an ISO-8601 instant with an offset or Z, millis optional; 0 when null or bad. */
    public static long parseIsoInstant(String iso) {
        if (iso == null) return 0;
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Epoch ms of a server UTC timestamp (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); 0 when null, empty or bad. */
    public static long parseIsoDate(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        SimpleDateFormat format = isoDateFormat();
        format.setLenient(false);
        try {
            return format.parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The server's UTC timestamp form of epoch ms, as parseIsoDate reads it. */
    public static String formatIsoDate(long epochMs) {
        return isoDateFormat().format(new java.util.Date(epochMs));
    }

    private static SimpleDateFormat isoDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
