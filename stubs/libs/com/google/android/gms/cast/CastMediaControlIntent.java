/*
 * Stand-in for the Google Cast SDK (play-services-cast, not served by any registry reached here):
 * the media route control category of a Cast receiver application.
 */
package com.google.android.gms.cast;

import java.util.Locale;

public final class CastMediaControlIntent {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId.toUpperCase(Locale.ROOT);
    }
}
