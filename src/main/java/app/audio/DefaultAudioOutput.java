package app.audio;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

class DefaultAudioOutput extends AudioRoute {
    protected DefaultAudioOutput(MediaRouter.RouteInfo route) {
        super(route);
    }

    @Override
    public String getRouteId() {
        // The "_2" suffix keeps this id apart from the bare route id that a RouteAudioOutput on
        // the same route uses.
        return route.d() + "_2";
    }

    @Override
    public String getRouteName() {
        return route.f();
    }

    @Override
    void applyTo(AudioManager audioManager) {
        route.z();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
