// Stand-in for the device's HDMI-CEC bus with a TV on it (what the framework's HDMI-CEC service reaches).
// There is no bus until a host or test attaches one; the TV obeys the messages it is sent and reports its power.
package hdmi;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CecBus {
    public static final int IMAGE_VIEW_ON = 0x04;
    public static final int STANDBY = 0x36;
    public static final int USER_CONTROL_PRESSED = 0x44;
    public static final int ACTIVE_SOURCE = 0x82;
    public static final int GIVE_DEVICE_POWER_STATUS = 0x8F;
    public static final int REPORT_POWER_STATUS = 0x90;
    public static final int KEY_MUTE_FUNCTION = 0x65;
    public static final int KEY_RESTORE_VOLUME_FUNCTION = 0x66;
    public static final int KEY_POWER_ON_FUNCTION = 0x6D;
    public static final int POWER_ON = 0;
    public static final int POWER_STANDBY = 1;

    public interface Listener {
        void onMessage(int opcode, int param);
    }

    private static volatile CecBus attached;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Integer> refused = new HashSet<>();
    private final boolean oneTouchPlay;
    private boolean tvPresent = true;
    private boolean tvOn;
    private boolean tvMuted;
    private boolean activeSource;

    public CecBus(boolean oneTouchPlay, boolean tvOn) {
        this.oneTouchPlay = oneTouchPlay;
        this.tvOn = tvOn;
    }

    public static void attach(CecBus bus) {
        attached = bus;
    }

    /** The device's bus, or null when it has no HDMI-CEC. */
    public static CecBus find(Context context) {
        return attached;
    }

    /** The device's own CEC setting for one-touch play. */
    public boolean isOneTouchPlayEnabled() {
        return oneTouchPlay;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** An unplugged or unresponsive TV acknowledges nothing. */
    public synchronized void setTvPresent(boolean present) {
        tvPresent = present;
    }

    /** The TV answers this message with Feature Abort, as many TVs do for some messages. */
    public synchronized void refuse(int opcode) {
        refused.add(opcode);
    }

    /** The TV's own remote: the TV reports the change. */
    public synchronized void pressTvPower(boolean on) {
        power(on);
    }

    public synchronized boolean isTvOn() {
        return tvOn;
    }

    public synchronized boolean isTvMuted() {
        return tvMuted;
    }

    public synchronized boolean isActiveSource() {
        return activeSource;
    }

    /** Sends a message to the TV; true when the TV acknowledged it. */
    public synchronized boolean send(int opcode, int param) {
        if (!tvPresent || refused.contains(opcode)) {
            return false;
        }
        switch (opcode) {
            case IMAGE_VIEW_ON:
                power(true);
                return true;
            case STANDBY:
                activeSource = false;
                power(false);
                return true;
            case ACTIVE_SOURCE:
                activeSource = true;
                return true;
            case GIVE_DEVICE_POWER_STATUS:
                report();
                return true;
            case USER_CONTROL_PRESSED:
                if (param == KEY_POWER_ON_FUNCTION) {
                    power(true);
                } else if (param == KEY_MUTE_FUNCTION || param == KEY_RESTORE_VOLUME_FUNCTION) {
                    tvMuted = param == KEY_MUTE_FUNCTION;
                } else {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    private void power(boolean on) {
        if (tvOn != on) {
            tvOn = on;
            report();
        }
    }

    private void report() {
        for (Listener l : listeners) {
            l.onMessage(REPORT_POWER_STATUS, tvOn ? POWER_ON : POWER_STANDBY);
        }
    }
}
