/*
 * Stand-in for the Google Analytics tracker (play-services-analytics, not served by any registry
 * reached here): hits are accepted and dropped; no network work.
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
    }

    public void setCampaignParamsOnNextHit(Uri uri) {
    }
}
