/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here). As the real one, it builds its options through the OptionsProvider class that the
 * manifest names in the meta-data OPTIONS_PROVIDER_CLASS_NAME_KEY, and it starts a session when
 * the media router selects a route of the app's receiver and ends it when that route is left.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Unlike the real CastContext, this stub does no Cast discovery or receiver connection: it only
 * turns route changes of the media router into session start and end calls.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;

    private CastContext(CastOptions castOptions, MediaRouter router) {
        this.castOptions = castOptions;
        sessionManager = new SessionManager(router);
        router.addCallback(getMergedSelector(), new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(getMergedSelector())) {
                    // The session starts at once with a device named after the route, and no
                    // receiver app is launched, as the real framework would do.
                    sessionManager.startSession(new CastDevice(route.getName()));
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(getMergedSelector())) {
                    sessionManager.endSession();
                }
            }
        }, 0);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            String providerName = null;
            try {
                ApplicationInfo info = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                providerName = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (providerName == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider"
                        + " must be provided as a metadata in the AndroidManifest.xml with key "
                        + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
            }
            try {
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                instance = new CastContext(provider.getCastOptions(app), MediaRouter.getInstance(app));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    /**
     * Only the Cast category for the receiver id goes in, and getAdditionalSessionProviders is
     * never called, whereas the real merged selector also covers the providers' routes.
     */
    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
    }
}
