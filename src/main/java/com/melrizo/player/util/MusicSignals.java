package com.melrizo.player.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The push-signal hub: hands each flash signal to the registered music services on main. */
public class MusicSignals {
    private static final MusicSignals INSTANCE = new MusicSignals();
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

    public void deliver(d8.b_2 payload) {
        for (BaseMusicService service : services) {
            ThreadUtil.runOnMain(() -> service.onFlashSignal(payload));
        }
    }
}
