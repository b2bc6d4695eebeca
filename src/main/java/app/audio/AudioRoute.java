package app.audio;

import android.media.AudioManager;

import androidx.mediarouter.media.K_2;

/**
 * applyTo is package-private, so concrete subclasses must live in app.audio.
 */
public abstract class AudioRoute {
    protected final K_2.e_2 route;

    protected AudioRoute(K_2.e_2 route) {
        this.route = route;
    }

    public abstract String getRouteId();

    public abstract String getRouteName();

    /** Applies this route through the given {@link AudioManager}. */
    abstract void applyTo(AudioManager policy);
}
