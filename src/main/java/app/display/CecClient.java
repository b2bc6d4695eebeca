package app.display;

import android.content.Context;

import hdmi.CecBus;

/**
 * The player's HDMI-CEC commands to the TV. Each command returns the path it took as a label, or
 * "none" when nothing was acknowledged. Power reports from the TV go to the listener.
 */
class CecClient {

    interface PowerStatusListener {
        void onPowerStatus(boolean isOn);
    }

    private final CecBus bus;
    private final CecBus.Listener busListener = this::onMessage;
    private volatile PowerStatusListener listener;
    private volatile Boolean lastPowerOn;

    CecClient(Context context) {
        bus = CecBus.find(context);
        if (bus != null) {
            bus.addListener(busListener);
        }
    }

    /** Stops listening to the bus, so that a released client no longer answers reports. */
    void release() {
        if (bus != null) {
            bus.removeListener(busListener);
        }
    }

    void setPowerStatusListener(PowerStatusListener listener) {
        this.listener = listener;
    }

    boolean isSupported() {
        return bus != null;
    }

    boolean supportsOneTouchPlay() {
        return bus != null && bus.isOneTouchPlayEnabled();
    }

    /** One-touch play (Image View On, then Active Source) when enabled, else Image View On alone. */
    String turnOn() {
        if (bus == null) {
            return "none";
        }
        if (supportsOneTouchPlay()) {
            return bus.send(CecBus.IMAGE_VIEW_ON, 0) && bus.send(CecBus.ACTIVE_SOURCE, 0) ? "otp" : "none";
        }
        return bus.send(CecBus.IMAGE_VIEW_ON, 0) ? "ivo" : "none";
    }

    /** The power-on key, for TVs that ignore Image View On. */
    String wakeAlternate() {
        return send(CecBus.USER_CONTROL_PRESSED, CecBus.KEY_POWER_ON_FUNCTION) ? "key" : "none";
    }

    String turnOff() {
        return send(CecBus.STANDBY, 0) ? "standby" : "none";
    }

    /** Asks the TV for its power status; null when it does not answer. */
    Boolean queryPowerOn() {
        lastPowerOn = null;
        return send(CecBus.GIVE_DEVICE_POWER_STATUS, 0) ? lastPowerOn : null;
    }

    /** Mutes the TV or restores its volume; true when the TV acknowledged it. */
    boolean setAudioEnabled(boolean enabled) {
        return send(CecBus.USER_CONTROL_PRESSED,
            enabled ? CecBus.KEY_RESTORE_VOLUME_FUNCTION : CecBus.KEY_MUTE_FUNCTION);
    }

    /** Asks for a fresh power report. */
    void refresh() {
        send(CecBus.GIVE_DEVICE_POWER_STATUS, 0);
    }

    private boolean send(int opcode, int param) {
        return bus != null && bus.send(opcode, param);
    }

    private void onMessage(int opcode, int param) {
        if (opcode != CecBus.REPORT_POWER_STATUS) {
            return;
        }
        boolean on = param == CecBus.POWER_ON;
        lastPowerOn = on;
        PowerStatusListener l = listener;
        if (l != null) {
            l.onPowerStatus(on);
        }
    }
}
