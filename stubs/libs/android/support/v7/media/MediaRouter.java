/*
 * Stand-in for the support library's media router (mediarouter-v7 28.0.0, not served by any
 * registry reached here). It knows two routes: the device's own speaker (the default, live
 * audio) and one Cast device, which a receiver of any application id can use; no device is looked
 * for, so no route is ever added, removed or changed. Selecting a route tells the callbacks.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static MediaRouter instance;

    private final List<RouteInfo> routes;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selected;

    private MediaRouter(Context context) {
        routes = Arrays.asList(new RouteInfo(this, "Phone", CATEGORY_LIVE_AUDIO),
                new RouteInfo(this, "Living Room TV", CATEGORY_CAST));
        selected = routes.get(0);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context.getApplicationContext());
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    private void selectRoute(RouteInfo route) {
        RouteInfo old = selected;
        if (route == old) {
            return;
        }
        selected = route;
        for (Callback callback : callbacks) {
            callback.onRouteUnselected(this, old);
        }
        for (Callback callback : callbacks) {
            callback.onRouteSelected(this, route);
        }
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String name;
        private final String controlCategory;

        RouteInfo(MediaRouter router, String name, String controlCategory) {
            this.router = router;
            this.name = name;
            this.controlCategory = controlCategory;
        }

        public String getName() {
            return name;
        }

        public void select() {
            router.selectRoute(this);
        }

        /** True when the route supports one of the selector's control categories (a Cast one for any receiver). */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (category.equals(controlCategory) || category.startsWith(controlCategory + "/")) {
                    return true;
                }
            }
            return false;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
