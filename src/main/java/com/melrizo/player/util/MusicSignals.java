/*
 * Keeps one process-wide set of music services and fans each flash payload out to all of them,
 * posting every call to the main thread.
 */
package com.melrizo.player.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONObject;

/** The push-signal hub: hands each flash signal to the registered music services on main. */
public class MusicSignals {
    private static final MusicSignals INSTANCE = new MusicSignals();
    /**
     * Copy-on-write, so registering during a delivery does not disturb the loop; a service added
     * twice is held once.
     */
    private final Set<BaseMusicService> services = new CopyOnWriteArraySet<>();

    public static MusicSignals get() {
        return INSTANCE;
    }

    public void register(BaseMusicService service) {
        services.add(service);
    }

    public void unregister(BaseMusicService service) {
        services.remove(service);
    }

    public void deliver(JSONObject payload) {
        for (BaseMusicService service : services) {
            ThreadUtil.runOnMain(() -> service.onFlashSignal(payload));
        }
    }
}
