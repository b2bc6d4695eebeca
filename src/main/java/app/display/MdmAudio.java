package app.display;

import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Tag;

import mdm.Errors;
import mdm.MdmDisplayService;

/** Mute through the MDM display service. */
final class MdmAudio {
    private MdmAudio() {
    }

    /** Sends the mute state on a first sync (previous null) or a change, and logs it with the source. */
    static void syncMute(MdmDisplayService service, String source, Boolean previousMute, boolean mute) {
        if (previousMute != null && previousMute == mute) {
            return;
        }
        service.setMute(mute).subscribe(
            done -> Analytics.logThreePairs(Tag.AUD, AnalyticsEvent.AUD_VOL,
                "by", source, "via", "ema", "mute", mute ? "1" : "0"),
            e -> Analytics.logFourPairs(Tag.AUD, AnalyticsEvent.AUD_VOL,
                "by", source, "via", "ema", "ok", "0", "ec", Errors.describe(e)));
    }
}
