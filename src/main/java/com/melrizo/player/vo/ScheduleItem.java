/*
 * A schedule entry holds its id, the feature settings it applies and its date range.
 */
package com.melrizo.player.vo;

public class ScheduleItem {
    public String _id;
    public ScheduleFeature feature;
    public Range range;

    /** ISO instants. */
    public static class Range {
        public String startDate;
        public String endDate;
    }
}
