/*
 * Wraps a non-default media router route; its id is the route's own id, and applying it resets the
 * audio mode and speakerphone before selecting the route.
 */
package app.audio;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

public class RouteAudioOutput extends AudioRoute {
    protected RouteAudioOutput(MediaRouter.RouteInfo route) {
        super(route);
    }

    @Override
    public String getRouteId() {
        return route.getId();
    }

    @Override
    public String getRouteName() {
        return route.getName();
    }

    @Override
    void applyTo(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.select();
    }
}
