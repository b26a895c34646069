/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served by any registry reached
 * here): the ad event callbacks, empty by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
