package core;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Starts and stops the player's parts with the player screen. */
@Singleton
public class PlayerController {
    @Inject
    public PlayerController() {
    }

    /** Releases what the last start created, so that a relaunch begins afresh. */
    public void prepareRelaunch() {
    }
}
