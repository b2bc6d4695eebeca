/*
 * Turns a paired device's feature settings and its first CEC schedule entry into a CecFeature,
 * then pushes it to brightness, volume, power and the serial port. applyDevice builds the new
 * feature, stores it as currentFeature and passes the previous one to each apply step. A step acts
 * when there was no previous feature or its part changed. In primary mode, power and COM commands
 * go through the serial controller or DisplayController; otherwise power goes through the MDM
 * display service. Serial source activation and the service's readiness changes re-send parts of
 * the stored feature, and stop detaches both.
 */
package app.display;

import androidx.databinding.ObservableFloat;

import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.Analytics;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.util.SerialController;
import com.melrizo.player.vo.CecFeature;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Date;

import mdm.CommandResult;
import mdm.Errors;
import mdm.MdmDisplayService;

import serial.SerialError;

public class CecFeatureSync implements SerialController.Listener {

    private final DisplayController display;
    public final SerialController serial;
    private final ObservableFloat brightness;
    /**
     * Decides whether power and COM commands go through the serial controller and
     * DisplayController (true) or through displayService (false), and whether readiness is watched
     * at all.
     */
    private final boolean primaryMode;
    private final MdmDisplayService displayService;

    /**
     * Last feature built by applyDevice; null when the device is missing, unpaired, has no feature
     * or is in schedule-ops mode. Read later by the serial and readiness callbacks.
     */
    private CecFeature currentFeature;
    /**
     * Stays null until the first readiness event, so that first ready emission is not treated as a
     * false-to-true transition.
     */
    private Boolean lastReady;
    /**
     * Holds the readiness subscription and the reapply power calls so stop can dispose them
     * together.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public CecFeatureSync(DisplayController display,
                          SerialController serial,
                          ObservableFloat brightness,
                          boolean primaryMode,
                          MdmDisplayService displayService) {
        this.display = display;
        this.serial = serial;
        this.brightness = brightness;
        this.primaryMode = primaryMode;
        this.displayService = displayService;
        // The listener is added here and removed only in stop.
        serial.addListener(this);
        // Readiness is only watched outside primary mode, where power is driven through the
        // display service.
        if (!primaryMode && displayService != null) {
            subscriptions.add(displayService.readyState().subscribe(
                this::onReadyChanged,
                CecFeatureSync::logReadyError
            ));
        }
    }

    @Override
    public void onStatusChanged(String s) {
    }

    @Override
    public void onError(SerialError errorCode) {
    }

    @Override
    public void onSourceActive(boolean isActive) {
        // Only a source becoming active triggers a resend; deactivation does nothing.
        if (!isActive) {
            return;
        }
        CecFeature feature = currentFeature;
        // For external-COM features, re-sends the stored power state (only when power is enabled)
        // and every COM command. With no stored feature, nothing is sent.
        if (feature != null && feature.externalCom) {
            if (feature.powerEnable) {
                serial.setPowerOff(feature.powerOff);
            }
            if (feature.comCommands != null && !feature.comCommands.isEmpty()) {
                for (String command : feature.comCommands) {
                    serial.sendCommand(command);
                }
            }
        }
    }

    public void applyDevice(Device device) {
        CecFeature feature = buildFeature(device);
        // The previous feature must be captured before the field is replaced, because each apply
        // step compares against it while reading the new feature from currentFeature.
        CecFeature previousFeature = currentFeature;
        currentFeature = feature;

        // A null feature leaves everything untouched. The next non-null feature then has a null
        // predecessor, so every step applies in full.
        if (feature != null) {
            applyBrightness(previousFeature);
            applyVolume(previousFeature);

            if (primaryMode) {
                if (feature.powerEnable) {
                    applyPowerState(previousFeature);
                }
                if (feature.externalCom) {
                    applyComCommands(previousFeature);
                }
            } else if (displayService != null && displayService.isAvailable() && feature.powerEnable) {
                // Outside primary mode, power goes through the display service only when it is
                // available, and COM commands are never sent.
                applyDisplayPower(previousFeature);
            }
        }
    }

    CecFeature buildFeature(Device device) {
        if (device == null || !device.isPaired()) {
            return null;
        }
        // A device whose feature is in schedule-ops mode for its scheduleOps gets no CEC feature
        // at all.
        if (device.feature == null || device.feature.isScheduleOps(device.scheduleOps)) {
            return null;
        }

        CecFeature feature = new CecFeature(
            device.feature.externalCom,
            device.feature.volume,
            device.feature.brightness,
            device.muted
        );

        // Schedule-CEC devices start with enablePowerOn applied; a schedule entry below may still
        // call enablePowerOff.
        if (device.feature.isScheduleCec()) {
            feature.enablePowerOn();
        }

        if (device.scheduleCEC == null || device.scheduleCEC.isEmpty()) {
            return feature;
        }

        // Entries without a feature are skipped. The first entry with a feature overrides only the
        // values whose enable flag is set and keeps the device defaults for the rest.
        for (ScheduleItem scheduleItem : device.scheduleCEC) {
            ScheduleFeature scheduleFeature = scheduleItem.feature;
            if (scheduleFeature == null) {
                continue;
            }

            if (scheduleFeature.isEnableVolume) {
                feature.volume = scheduleFeature.volume;
            }
            if (scheduleFeature.isEnableBrightness) {
                feature.brightness = scheduleFeature.brightness;
            }
            if (scheduleFeature.isEnableMute) {
                feature.isMute = scheduleFeature.isMute;
            }
            if (scheduleFeature.isEnablePowerOff && scheduleFeature.powerOff && scheduleItem.range != null) {
                // Time left in the entry. An endDate five minutes ahead gives about 300000 ms, and
                // power-off is enabled with that duration; one 30 s ahead (30000 ms) or already
                // past is ignored.
                long millisToEnd = DateUtil.parseIsoInstant(scheduleItem.range.endDate) - new Date().getTime();
                if (millisToEnd > 60_000L) {
                    feature.enablePowerOff(millisToEnd);
                }
            }
            if (scheduleFeature.isEnableComCommands) {
                feature.addComCommands(scheduleFeature.comCommands);
            }
            // Only the first schedule entry that carries a feature is applied.
            return feature;
        }

        return feature;
    }

    void onReadyChanged(boolean isReady) {
        Boolean previousReady = lastReady;
        lastReady = isReady;
        // Only a false-to-true change reapplies. Null-to-true (the first event), true-to-true, any
        // change to false, and having no feature all return early.
        if (!isReady || !Boolean.FALSE.equals(previousReady) || currentFeature == null) {
            return;
        }

        CecFeature feature = currentFeature;
        Analytics.logTwoPairs(Tag.CFG, AnalyticsEvent.CFG_APPLY,
            "src", "cec", "ev", "mdm_ready_reapply");
        // Mute is synced with no previous value so it is sent in full; the volume level is not
        // touched on this path.
        MdmAudio.syncMute(displayService, "server", null, feature.isMute);
        if (feature.powerEnable) {
            // displayService is non-null here because this handler is only subscribed when it
            // exists. The call is tracked so stop can cancel it.
            subscriptions.add(displayService.setDisplayPower(!feature.powerOff).subscribe(
                CecFeatureSync::onReapplyDone,
                throwable -> logReapplyError(feature, throwable)
            ));
        }
    }

    public void reapply() {
        // Re-sends mute and volume through DisplayController regardless of the display service.
        CecFeature feature = currentFeature;
        if (feature != null) {
            display.setVolume(feature.isMute, feature.volume, "reapply");
        }
    }

    private void applyDisplayPower(CecFeature previousFeature) {
        // Sends the inverse of powerOff: a feature with powerOff false asks the display to turn
        // on.
        if (previousFeature == null || this.currentFeature.isPowerChange(previousFeature)) {
            displayService
                .setDisplayPower(!this.currentFeature.powerOff)
                .subscribe(CecFeatureSync::onDisplayPowerSet, CecFeatureSync::onPowerError);
        }
    }

    private void applyPowerState(CecFeature previousFeature) {
        if (previousFeature == null || this.currentFeature.isPowerChange(previousFeature)) {
            // External-COM features switch power over the serial controller and log it as RS-232.
            // Others use DisplayController's CEC turn-on or turn-off with source "feature".
            if (this.currentFeature.externalCom) {
                serial.setPowerOff(this.currentFeature.powerOff);
                display.logRs232Power(this.currentFeature.powerOff, "feature");
            } else if (this.currentFeature.powerOff) {
                display.turnOffDefault();
            } else {
                display.turnOnDefault();
            }
        }
    }

    private void applyComCommands(CecFeature previousFeature) {
        if (previousFeature == null || this.currentFeature.isComCommandChange(previousFeature)) {
            // When the list changes, every command in it is re-sent, not only the new ones.
            if (this.currentFeature.comCommands != null && !this.currentFeature.comCommands.isEmpty()) {
                for (String command : this.currentFeature.comCommands) {
                    serial.sendCommand(command);
                }
            }
        }
    }

    private void applyBrightness(CecFeature previousFeature) {
        if (previousFeature == null || this.currentFeature.isBrightnessChange(previousFeature)) {
            brightness.set(this.currentFeature.getBrightness());
        }
    }

    private void applyVolume(CecFeature previousFeature) {
        if (previousFeature == null || this.currentFeature.isVolumeChange(previousFeature)) {
            // With an available display service, only mute is synced, passing the previous mute
            // (null on the first apply) and leaving the level alone. Otherwise both mute and
            // volume go through DisplayController.
            if (displayService != null && displayService.isAvailable()) {
                MdmAudio.syncMute(
                    displayService,
                    "server",
                    previousFeature == null ? null : previousFeature.isMute,
                    this.currentFeature.isMute
                );
            } else {
                display.setVolume(
                    this.currentFeature.isMute,
                    this.currentFeature.volume,
                    "server"
                );
            }
        }
    }

    private static void onDisplayPowerSet(CommandResult done) {
    }

    private static void onPowerError(Throwable throwable) {
    }

    private static void logReadyError(Throwable throwable) {
        Analytics.logTwoPairs(
            Tag.MDM,
            AnalyticsEvent.SUB_DEAD,
            "sub",
            "mdm_ready_cec",
            "cause",
            Errors.describe(throwable)
        );
    }

    private static void onReapplyDone(CommandResult done) {
    }

    /**
     * Logged as a warning with the wanted power state, so a failed reapply shows which state was
     * requested.
     */
    private static void logReapplyError(CecFeature feature, Throwable throwable) {
        Analytics.logFourPairsAt(
            Tag.DISP,
            AnalyticsEvent.DISP_CMD,
            Level.WARN,
            "to", feature.powerOff ? "off" : "on",
            "via", "ema",
            "src", "reconcile",
            "cause", Errors.describe(throwable)
        );
    }

    public void stop() {
        // Disposes the readiness subscription and any pending reapply power calls, then stops
        // receiving serial events.
        subscriptions.clear();
        serial.removeListener(this);
    }
}
