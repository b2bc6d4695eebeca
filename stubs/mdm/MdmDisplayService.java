// Stand-in for the Amazon MDM (EMA) display service: not available, with readyState false, until a host or
// test reports it ready; commands fail while it is not available and otherwise change the display's state.
package mdm;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class MdmDisplayService {
    private final BehaviorSubject<Boolean> ready = BehaviorSubject.createDefault(false);
    private volatile boolean displayOn = true;
    private volatile boolean muted;

    public Observable<Boolean> readyState() {
        return ready;
    }

    public boolean isAvailable() {
        return Boolean.TRUE.equals(ready.getValue());
    }

    public void setReady(boolean isReady) {
        ready.onNext(isReady);
    }

    public Single<CommandResult> setDisplayPower(boolean on) {
        return Single.fromCallable(() -> {
            checkAvailable();
            displayOn = on;
            return new CommandResult("display_power");
        });
    }

    public Single<CommandResult> setMute(boolean mute) {
        return Single.fromCallable(() -> {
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
