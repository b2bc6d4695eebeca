/*
 * Base for an audio route that wraps one MediaRouter route; subclasses supply its id and name and
 * apply it through an AudioManager.
 */
package app.audio;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

public abstract class AudioRoute {
    protected final MediaRouter.RouteInfo route;

    protected AudioRoute(MediaRouter.RouteInfo route) {
        this.route = route;
    }

    public abstract String getRouteId();

    public abstract String getRouteName();

    /** Applies this route through the given {@link AudioManager}. */
    abstract void applyTo(AudioManager policy);
}
