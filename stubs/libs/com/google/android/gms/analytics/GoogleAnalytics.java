/*
 * Stand-in for Google Analytics (play-services-analytics, not served by any registry reached
 * here): hands out trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: the stand-in tracker sends nothing. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
