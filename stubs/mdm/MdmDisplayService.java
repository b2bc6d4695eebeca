// Stand-in for the Amazon MDM (EMA) display service: not available, with readyState false, until a host or
// test reports it ready; commands fail while it is not available and otherwise change the display's state.
package mdm;

import Y5.l_2;
import Y5.r_2;

public class MdmDisplayService {
    private final v6.a_2<Boolean> ready = v6.a_2.F0(false);
    private volatile boolean displayOn = true;
    private volatile boolean muted;

    public l_2<Boolean> readyState() {
        return ready;
    }

    public boolean isAvailable() {
        return Boolean.TRUE.equals(ready.G0());
    }

    public void setReady(boolean isReady) {
        ready.e(isReady);
    }

    public r_2<CommandResult> setDisplayPower(boolean on) {
        return r_2.v(() -> {
            checkAvailable();
            displayOn = on;
            return new CommandResult("display_power");
        });
    }

    public r_2<CommandResult> setMute(boolean mute) {
        return r_2.v(() -> {
            checkAvailable();
            muted = mute;
            return new CommandResult("mute");
        });
    }

    public boolean isDisplayOn() {
        return displayOn;
    }

    public boolean isMuted() {
        return muted;
    }

    private void checkAvailable() {
        if (!isAvailable()) {
            throw new IllegalStateException("MDM service not available");
        }
    }
}
