/*
 * Wraps the router's default route as the built-in output; the fixed "_2" suffix keeps its saved
 * id apart from wired or USB outputs sharing that route.
 */
package app.audio;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

class DefaultAudioOutput extends AudioRoute {
    protected DefaultAudioOutput(MediaRouter.RouteInfo route) {
        super(route);
    }

    @Override
    public String getRouteId() {
        return route.getId() + "_2";
    }

    @Override
    public String getRouteName() {
        return route.getName();
    }

    @Override
    void applyTo(AudioManager audioManager) {
        route.select();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
