/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served by any registry reached
 * here): initialisation keeps the app id and starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }
}
