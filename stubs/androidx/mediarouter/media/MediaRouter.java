// Stand-in for androidx.mediarouter.media.MediaRouter: hands on to the framework android.media.MediaRouter.
package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    private static final int TYPE = android.media.MediaRouter.ROUTE_TYPE_LIVE_AUDIO;

    private final android.media.MediaRouter router;

    private MediaRouter(android.media.MediaRouter router) {
        this.router = router;
    }

    /**
     * No main-thread check here, unlike the library's getInstance, which throws
     * IllegalStateException when called off the main thread.
     */
    public static MediaRouter getInstance(Context context) {
        return new MediaRouter((android.media.MediaRouter) context.getApplicationContext()
                .getSystemService(Context.MEDIA_ROUTER_SERVICE));
    }

    public RouteInfo getDefaultRoute() {
        return new RouteInfo(router, router.getDefaultRoute());
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        for (int i = 0; i < router.getRouteCount(); i++) {
            routes.add(new RouteInfo(router, router.getRouteAt(i)));
        }
        return routes;
    }

    public static class RouteInfo {
        private final android.media.MediaRouter router;
        private final android.media.MediaRouter.RouteInfo route;

        RouteInfo(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
            this.router = router;
            this.route = route;
        }

        // The framework route has no public id, so its name serves.
        public String getId() {
            return String.valueOf(route.getName());
        }

        public String getName() {
            return String.valueOf(route.getName());
        }

        public boolean isDefault() {
            return route == router.getDefaultRoute();
        }

        public boolean isSelected() {
            return route == router.getSelectedRoute(TYPE);
        }

        public void select() {
            router.selectRoute(TYPE, route);
        }
    }
}
