package com.melrizo.player.util;

import java.time.OffsetDateTime;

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
}
