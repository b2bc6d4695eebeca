package core;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The player's activation state: active between start() and stop(). */
@Singleton
public class RemoteConfig {
    private volatile boolean active;

    @Inject
    public RemoteConfig() {
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
