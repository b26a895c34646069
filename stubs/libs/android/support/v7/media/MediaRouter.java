/*
 * Stand-in for the support library's media router (mediarouter-v7 28.0.0, not served by any
 * registry reached here). The only route is the device's own speaker, which plays live audio;
 * no route provider (such as a Cast device finder) is present, so no route is ever added,
 * removed or changed, and the callbacks are only kept.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static MediaRouter instance;

    private final List<RouteInfo> routes;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    private MediaRouter(Context context) {
        routes = Collections.singletonList(new RouteInfo("Phone", Collections.singletonList(CATEGORY_LIVE_AUDIO)));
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

    public static class RouteInfo {
        private final String name;
        private final List<String> controlCategories;

        RouteInfo(String name, List<String> controlCategories) {
            this.name = name;
            this.controlCategories = controlCategories;
        }

        public String getName() {
            return name;
        }

        /** True when the route supports one of the selector's control categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) {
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
    }
}
