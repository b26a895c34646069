/*
 * Shows the interstitial ad as soon as it finishes loading, then runs the base callback.
 */
package com.evnelix.plugdj.ui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

internal class InterstitialAdListener(private val ad: InterstitialAd) : AdListener() {

    override fun onAdLoaded() {
        ad.show()
        super.onAdLoaded()
    }
}
