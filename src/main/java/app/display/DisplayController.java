/*
 * Drives a connected display over HDMI-CEC and sets Android stream volume, exposing whether HDMI
 * audio and the display are both on. Two BehaviorSubjects hold audio availability (HDMI plug
 * broadcasts or audio-device scans) and display power (CEC power reports), and getState combines
 * them with a logical AND. Power commands run inside a session: beginSession snapshots the CEC
 * report count and resets one-shot logging, and wakeDisplay checks 3 s later whether a report
 * arrived. A shared lock and generation counter let a turn-on cancel the delayed CEC audio mute
 * scheduled by turnOff.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.Toasts;
import com.melrizo.player.vo.CommandExecution;

import command.ResponseCallback;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import resources.Bools;

import settings.DeviceSettings;

public class DisplayController {

    private final Context context;
    /**
     * Starts true, so the display counts as on until a CEC report says otherwise.
     */
    private final BehaviorSubject displayOnSubject = BehaviorSubject.createDefault(Boolean.TRUE);

    private final AudioManager audioManager;
    /**
     * Starts true on non-TV devices and false on TV devices, until a plug broadcast or
     * audio-device scan updates it.
     */
    private final BehaviorSubject audioAvailable;
    private final Observable combinedState;

    private CecClient cecClient;
    private AudioDeviceCallback audioDeviceCallback;
    private final DeviceSettings debugSettings;
    private final boolean isTvDevice;

    private Disposable volumeSub;

    /**
     * Plug state 1 means connected. Any other value, including the -1 default for a missing extra,
     * marks audio unavailable.
     */
    private final BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
                int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                boolean connected = (state == 1);
                audioAvailable.onNext(connected);
            }
        }
    };

    private Disposable wakeCheckSub;
    private boolean sessionActive = false;

    /**
     * One-shot flags, so powerOnIfNeeded and turnOnWithSource each log at most one power-on per
     * session; beginSession resets both.
     */
    private boolean powerOnSent = false;

    private boolean powerOnSentWithCec = false;

    /**
     * Set by the first CEC power report and never cleared. Until then, logPowerState reports the
     * TV as unknown and beginSession schedules no pending no-wake event.
     */
    private volatile boolean cecReported = false;

    /**
     * Total number of CEC power reports. Comparing it with the snapshot taken in beginSession
     * shows whether a report arrived during the current session.
     */
    private volatile int cecReportCount = 0;
    private volatile int sessionStartReportCount = 0;

    /**
     * Guards generation and wakeSub. reserveCecSession, scheduleCheck and the delayed mute check
     * all run under it.
     */
    private final Object lock = new Object();
    /**
     * Incremented by every reserveCecSession; a scheduled mute check that captured an older value
     * does nothing.
     */
    private int generation = 0;
    private Disposable wakeSub;

    public DisplayController(Context context) {
        this.context = context;
        debugSettings = App.getInstance().deviceSettings;
        isTvDevice = DeviceUtils.isTvDevice(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        audioAvailable = BehaviorSubject.createDefault(!isTvDevice);

        combinedState = Observable.combineLatest(audioAvailable, displayOnSubject,
            (first, second) -> and((Boolean) first, (Boolean) second));

        // Without the cecSupported resource flag, cecClient stays null, and the CEC paths either
        // return early or report via "none".
        if (context.getResources().getBoolean(Bools.cecSupported)) {
            cecClient = new CecClient(context);
            cecClient.setPowerStatusListener(DisplayController.this::onCecPowerReport);
        }
    }

    public Observable getState() {
        return combinedState;
    }

    public boolean isVolumeFixed() {
        return audioManager.isVolumeFixed();
    }

    public void logRs232Power(boolean isOff, String source) {
        logPowerState(isOff ? "off" : "on", "rs232", source);
    }

    public void registerAudioCallback() {
        // Only TV devices register the audio-device callback.
        if (!isTvDevice) {
            return;
        }
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                syncAudioDevices();
            }
            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                syncAudioDevices();
            }
        };
        // Callbacks run on the main handler; release unregisters this callback.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, App.mainHandler);
    }

    public void lockDisplay() {
        String via = "none";
        try {
            if (cecClient != null) {
                // Reserving increments the generation, cancels a pending mute check and re-enables
                // CEC audio. No turn-on command is sent here; via only names otp when one-touch
                // play is supported.
                reserveCecSession();
                if (cecClient.supportsOneTouchPlay()) {
                    via = "otp";
                }
            }
            if (debugSettings.isCecToastEnabled()) {
                Toasts.show(context, "HDMI CEC Lock sent");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged as on even when CEC is absent or failed; a via of "none" makes it a warning.
        logPowerState("on", via, "lock");
    }

    private void syncAudioDevices() {
        // HDMI counts as available as soon as any listed audio device has the HDMI type; a null
        // array means unavailable.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        boolean hdmiConnected = false;
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                    hdmiConnected = true;
                    break;
                }
            }
        }
        audioAvailable.onNext(hdmiConnected);
    }

    public void refreshCecAudio() {
        try {
            if (isTvDevice) {
                syncAudioDevices();
            }
            CecClient client = cecClient;
            if (client != null) {
                client.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCecSupported() {
        return cecClient != null && cecClient.isSupported();
    }

    public boolean isAudioAndDisplayOn() {
        Boolean audioState = (Boolean) audioAvailable.getValue();
        Boolean displayState = (Boolean) displayOnSubject.getValue();
        return Boolean.TRUE.equals(audioState) && Boolean.TRUE.equals(displayState);
    }

    public void wakeDisplay(String source, ResponseCallback result) {
        // Without CEC, the callback gets RESPONSE_NOT_SUPPORTED immediately and no session starts.
        if (!isCecSupported()) {
            Analytics.logTwoPairsAt(
                Tag.DISP,
                AnalyticsEvent.DISP_WAKE,
                Level.WARN,
                "result", "not_supported",
                "src", source
            );
            if (result != null) {
                result.onResult(CommandExecution.RESPONSE_NOT_SUPPORTED);
            }
            return;
        }
        // The session starts before the turn-on, so the report-count snapshot is taken before any
        // report the command causes.
        beginSession();
        String activeSource = turnOnWithSource(source);

        // Without a callback, the command is sent but no wake check runs and the session stays
        // open until turnOff or a later check ends it.
        if (result == null) {
            return;
        }
        refreshCecAudio();
        // A new check replaces any pending one; the earlier callback then never receives a result.
        cancelWakeCheck();
        // Waits 3 s on the io scheduler and answers on the main scheduler, giving the display time
        // to send a power report.
        wakeCheckSub = Single.timer(3000L, TimeUnit.MILLISECONDS, App.getInstance().schedulers.io())
            .observeOn(App.getInstance().schedulers.main())
            .subscribe(
                ignored -> onWakeResult(source, activeSource, result, ignored),
                error -> onWakeError(source, result, error)
            );
    }

    private void onWakeResult(String source, String activeSource, ResponseCallback result, Long ignored) {
        // A CEC power report during the session plus audio and display being on counts as a wake.
        boolean success = hasCecReportThisSession() && isAudioAndDisplayOn();
        // Logged wait; it matches the timer delay in wakeDisplay.
        long waitMs = 3000L;

        Level level = success ? Level.NOTICE : Level.WARN;
        AnalyticsEvent event = AnalyticsEvent.DISP_WAKE;
        String resultValue = success ? "ok" : "no_wake";
        Analytics.logFourPairsWithLongAt(Tag.DISP, event, level, "result", resultValue, "src", source, "via", activeSource, "wait_ms", waitMs);

        endSession();
        result.onResult(success ? CommandExecution.RESPONSE_OK : CommandExecution.RESPONSE_NO_WAKE);
    }

    private void onWakeError(String source, ResponseCallback result, Throwable e) {
        Analytics.logTwoPairsAt(
                Tag.DISP,
                AnalyticsEvent.DISP_WAKE,
                Level.ERROR,
                "result", "error",
                "src", source
        );
        endSession();
        result.onResult(CommandExecution.RESPONSE_ERROR);
    }

    public void release() {
        cancelVolumeSub();
        cancelWakeCheck();
        if (cecClient != null) cecClient.release();
        if (!isTvDevice) {
            return;
        }
        try {
            if (audioDeviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
                audioDeviceCallback = null;
            }
        } catch (Exception ignored) {}
    }

    private Integer applyStreamVolume(int stream, int percent, boolean mute) throws Exception {
        disableSafeVolume();
        int max  = audioManager.getStreamMaxVolume(stream);
        // Target step from the percentage: max 15 and percent 50 gives round(7.5) = 8.
        int vol  = Math.round(max * percent / 100F);
        // Mute or unmute is applied first. When muting, the level is left as it was, and the
        // returned value is the computed level rather than the actual stream volume.
        audioManager.adjustStreamVolume(stream,
            mute ?  AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        if (!mute) {
            audioManager.setStreamVolume(stream, vol, 0);
            // A read-back mismatch throws, which setVolume turns into a delayed retry.
            if (audioManager.getStreamVolume(stream) != vol) {
                throw new Exception("update not work");
            }
        }
        return vol;
    }

    public Single setVolumeAsync(int stream, boolean mute, int percent) {
        // Deferred: nothing changes until subscription, and each resubscription reruns the whole
        // attempt.
        return Single.fromCallable(() -> applyStreamVolume(stream, percent, mute));
    }

    public void setVolume(boolean mute, int vol, String by) {
        cancelVolumeSub();
        // Fixed-volume devices only log the refusal.
        if (audioManager.isVolumeFixed()) {
            Analytics.logThreePairs(Tag.AUD, AnalyticsEvent.AUD_VOL, "by", by, "ok", "0", "ec", "volume_fixed");
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting level as a percentage for the log: 10 of 15 gives round(66.67) = 67. It is -1
        // when the maximum is not positive.
        long from = max <= 0
            ? -1L
            : Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100F / max);
        // The previous request was disposed above, so only the newest volume keeps retrying.
        volumeSub = setVolumeAsync(AudioManager.STREAM_MUSIC, mute, vol)
            .retryWhen(r -> retryAfterDelay((Flowable) r))
            .subscribeOn(App.getInstance().schedulers.main())
            .subscribe(r -> logVolumeChange(by, mute, from, vol, (Integer) r),
               e -> logVolumeError(by, (Throwable) e));
    }

    private void cancelVolumeSub() {
        if (volumeSub != null) {
            volumeSub.dispose();
            volumeSub = null;
        }
    }

    private static Publisher retryAfterDelay(Flowable upstream) {
        // Pairs each error with a counter from 1 to 11. Errors 1–10 wait 3 s and resubscribe, so
        // up to 11 attempts run; the 11th error passes through to logVolumeError.
        return upstream
            .zipWith(Flowable.range(1, 11),
                (e, retry) -> (Integer) retry <= 10 ? retryDelay((Throwable) e)
                    : io.reactivex.rxjava3.core.Flowable.error((Throwable) e))
            .flatMap(p -> (Publisher) p);
    }

    private static Throwable passThroughError(Throwable e, Integer retryCount) {
        return e;
    }

    private static Publisher retryDelay(Throwable e) {
        return Flowable.timer(3L, TimeUnit.SECONDS);
    }

    private static void logVolumeChange(String by, boolean mute, long from, int to, Integer retry) {
        Analytics.logFourPairs(Tag.AUD, AnalyticsEvent.AUD_VOL,
            "by", by,
            "mute", mute ? "1" : "0",
            "from", from,
            "to", to);
    }

    private static void logVolumeError(String by, Throwable e) {
        Analytics.logThreePairs(Tag.AUD, AnalyticsEvent.AUD_VOL,
            "by", by,
            "ok", "0",
            "ec", e.getClass().getSimpleName());
    }

    private void onCecPowerReport(boolean isOn) {
        cecReported = true;
        // Every report is counted, even a repeat of the same state, so any report satisfies the
        // wake check.
        cecReportCount++;

        Boolean oldValue = (Boolean) displayOnSubject.getValue();
        displayOnSubject.onNext(isOn);

        // An on report cancels the pending no-wake event scheduled by beginSession.
        if (isOn) {
            Analytics.cancelPending(AnalyticsEvent.DISP_NOWAKE);
        }

        // Logged only on transitions. Because the subject starts true, a first off report is
        // logged but a first on report is not.
        if (oldValue == null || oldValue != isOn) {
            Level level = isOn ? Level.NOTICE : Level.WARN;
            String to = isOn ? "on" : "standby";
            Analytics.logTwoPairsAt(Tag.DISP, AnalyticsEvent.DISP_STATE, level, "to", to, "src", "cec");
        }
    }

    // ========================================================================
    // 同步指令方法
    // ========================================================================

    public void turnOffDefault() {
        turnOff("feature");
    }

    public void turnOff(String source) {
        String via = "none";
        try {
            if (cecClient != null) {
                via = cecClient.turnOff();
            }
            if (debugSettings.isCecToastEnabled()) {
                Toasts.show(context, "HDMI CEC Turn Off sent");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a power-off, the no-wake event is cancelled and the session closed before logging.
        Analytics.cancelPending(AnalyticsEvent.DISP_NOWAKE);
        endSession();
        logPowerState("off", via, source);
        // The delayed audio mute is only scheduled when a CEC path was actually used.
        if (!"none".equals(via)) {
            scheduleCheck(source);
        }
    }

    private void scheduleCheck(String src) {
        if (cecClient == null) {
            return;
        }
        // Scheduling under the lock orders it against reserveCecSession: a turn-on either cancels
        // this timer or makes its captured generation stale.
        synchronized (lock) {
            cancelScheduledCheck();
            final int gen = generation;
            wakeSub = Single
                .timer(400L, TimeUnit.MILLISECONDS, App.getInstance().schedulers.io())
                .subscribe(
                    tick -> muteCecAudio(gen, src, tick),
                    e -> logMuteError(src, e)
                );
        }
    }

    private void muteCecAudio(int gen, String src, Long ignored) {
        final boolean muted;
        synchronized (lock) {
            // A newer power-on request supersedes this check.
            if (gen != generation) {
                return;
            }
            // The mute runs under the lock, so a concurrent turn-on cannot re-enable audio between
            // the generation check and the mute.
            muted = cecClient.setAudioEnabled(false);
        }
        Analytics.logThreePairs(Tag.DISP, AnalyticsEvent.DISP_STATE,
            "ev", "cec_mute", "ok", muted ? "1" : "0", "src", src);
    }

    private static void logMuteError(String src, Throwable e) {
        Analytics.logThreePairs(Tag.DISP, AnalyticsEvent.DISP_STATE,
            "ev", "cec_mute", "ok", "0", "src", src);
    }

    public void turnOnDefault() {
        turnOnWithSource("feature");
    }

    public void powerOnIfNeeded(String source) {
        // An open session is reused; only a fresh session resets the one-shot log flag.
        if (!sessionActive) {
            beginSession();
        }
        String via = sendCecTurnOn();
        if (!powerOnSent) {
            powerOnSent = true;
            logPowerState("on", via, source);
        }
    }

    public String turnOnWithSource(String source) {
        if (!sessionActive) {
            beginSession();
        }
        // Sends both the standard turn-on and the alternate wake, then reports the paths used; for
        // example, cec and none give cec.
        String via = combineSources(sendCecTurnOn(), sendCecWakeAlternate());
        if (!powerOnSentWithCec) {
            powerOnSentWithCec = true;
            logPowerState("on", via, source);
        }
        return via;
    }

    private String sendCecTurnOn() {
        String src = "none";
        try {
            if (cecClient != null) {
                boolean standby = reserveCecSession();
                String active = cecClient.turnOn();
                src = active;
                // If the display was in standby and one-touch play is supported but not already
                // the path, otp is added to the label: active cec gives cec+otp, and active none
                // gives otp.
                if (standby && !"otp".equals(active) && cecClient.supportsOneTouchPlay()) {
                    src = "none".equals(active) ? "otp" : active + "+otp";
                }
            }
            if (debugSettings.isCecToastEnabled()) {
                Toasts.show(context, "HDMI CEC Turn On sent");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return src;
    }

    private String sendCecWakeAlternate() {
        try {
            // A missing client or any exception yields "none".
            return cecClient != null ? cecClient.wakeAlternate() : "none";
        } catch (Exception e) {
            e.printStackTrace();
            return "none";
        }
    }

    private boolean reserveCecSession() {
        synchronized (lock) {
            generation++;
            cancelScheduledCheck();
            // Standby only when the client answers FALSE; a null (unknown) answer is not treated
            // as standby.
            boolean wasStandby = Boolean.FALSE.equals(cecClient.queryPowerOn());
            // Re-enables CEC audio that an earlier turnOff check may have muted.
            cecClient.setAudioEnabled(true);
            return wasStandby;
        }
    }

    private static String combineSources(String a, String b) {
        boolean aNone = "none".equals(a);
        boolean bNone = "none".equals(b);
        // If either side is "none", the other is returned, or "none" when both are; otherwise they
        // are joined, so cec and otp give cec+otp.
        if (aNone || bNone) {
            return !aNone ? a : !bNone ? b : "none";
        }
        return a + "+" + b;
    }

    private void logPowerState(String to, String via, String src) {
        Boolean hpd = (Boolean) audioAvailable.getValue();
        Boolean tv  = (Boolean) displayOnSubject.getValue();
        // A command with no path (via "none") is logged as a warning.
        Level level = "none".equals(via) ? Level.WARN : Level.NOTICE;
        Analytics.logFivePairsAt(
            Tag.DISP,
            AnalyticsEvent.DISP_CMD,
            level,
            "to",  to,
            "via", via,
            "src", src,
            "hpd", Boolean.TRUE.equals(hpd) ? "1" : "0",
            "tv",  !cecReported        ? "unknown"
                    : Boolean.TRUE.equals(tv) ? "on"
                    : "standby"
        );
    }

    // ========================================================================
    // 会话管理相关方法
    // ========================================================================

    public void beginSession() {
        // The current report count becomes the baseline, so reports from before the session do not
        // count toward a wake.
        sessionActive = true;
        sessionStartReportCount = cecReportCount;
        powerOnSent = false;
        powerOnSentWithCec = false;

        // The no-wake event (due in 180 s) is only scheduled once CEC has ever reported. A CEC on
        // report or turnOff cancels it.
        if (cecReported) {
            Analytics.schedulePending(AnalyticsEvent.DISP_NOWAKE, 180000L);
        }
    }

    public void endSession() {
        sessionActive = false;
    }

    public void resetCecSession() {
        if (cecClient == null) {
            return;
        }
        // Re-enables CEC audio and invalidates a pending mute check without sending a power
        // command.
        reserveCecSession();
    }

    private static Boolean and(Boolean a, Boolean b) {
        return a && b;
    }

    public boolean hasCecReportThisSession() {
        // Any report since beginSession makes the count differ from the snapshot.
        return cecReportCount != sessionStartReportCount;
    }

    private void cancelScheduledCheck() {
        if (wakeSub != null) {
            wakeSub.dispose();
            wakeSub = null;
        }
    }

    private void cancelWakeCheck() {
        if (wakeCheckSub != null) {
            wakeCheckSub.dispose();
            wakeCheckSub = null;
        }
    }

    public void disableSafeVolume() {
        try {
            ContentResolver cr = context.getContentResolver();
            int current = Settings.Global.getInt(cr, "audio_safe_volume_state", -1);
            // Writes 2 only when the setting exists (not the -1 default) and differs from 2.
            // Failures are ignored and volume setting proceeds.
            if (current != -1 && current != 2) {
                Settings.Global.putInt(cr, "audio_safe_volume_state", 2);
            }
        } catch (Exception ignored) {}
    }
}
