/*
 * Pins down the two date parsers: parseIsoDate takes only UTC with a literal Z and milliseconds,
 * while parseIsoInstant also takes offsets and missing milliseconds. Both return 0 for any input
 * they reject, including null.
 */
package com.melrizo.player.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {
    private static final long T = 1_714_554_000_250L; // 2024-05-01T09:00:00.250Z

    @Test
    public void isoDateReadsTheServerUtcFormatOnly() {
        assertEquals(T, DateUtil.parseIsoDate("2024-05-01T09:00:00.250Z"));
        // Without milliseconds, parseIsoDate rejects the value.
        assertEquals(0, DateUtil.parseIsoDate("2024-05-01T09:00:00Z"));
        assertEquals(0, DateUtil.parseIsoDate("2024-05-01"));
        assertEquals(0, DateUtil.parseIsoDate(""));
        assertEquals(0, DateUtil.parseIsoDate(null));
    }

    @Test
    public void isoInstantHonoursOffsetsAndOptionalMillis() {
        assertEquals(T, DateUtil.parseIsoInstant("2024-05-01T09:00:00.250Z"));
        // 11:00 at +02:00 is 09:00Z with no milliseconds, so the result is T minus 250.
        assertEquals(T - 250, DateUtil.parseIsoInstant("2024-05-01T11:00:00+02:00"));
        // A time with no zone or offset is rejected.
        assertEquals(0, DateUtil.parseIsoInstant("2024-05-01T09:00:00"));
        assertEquals(0, DateUtil.parseIsoInstant("soon"));
        assertEquals(0, DateUtil.parseIsoInstant(null));
    }
}
