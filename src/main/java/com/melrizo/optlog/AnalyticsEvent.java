package com.melrizo.optlog;

// Each event carries the tag a deferred (pending) record is logged under.
public enum AnalyticsEvent {
    REBOOT_REQ(Tag.PROC), WD_FIRE(Tag.PROC), DIAG(Tag.PROC), UPDATE_CHECK(Tag.PROC),
    CFG_APPLY(Tag.CFG), SUB_DEAD(Tag.MDM),
    DISP_CMD(Tag.DISP), DISP_WAKE(Tag.DISP), DISP_STATE(Tag.DISP), DISP_NOWAKE(Tag.DISP),
    AUD_VOL(Tag.AUD), AUD_ROUTE(Tag.AUD), SCHED_TIMER(Tag.SCHED);

    final Tag tag;

    AnalyticsEvent(Tag tag) {
        this.tag = tag;
    }
}
