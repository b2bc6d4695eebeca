/*
 * The log categories that records and AnalyticsEvent entries carry.
 */
package com.melrizo.optlog;

public enum Tag {
    PROC, CFG, MDM, DISP, AUD, SCHED
}
