/*
 * Stand-in for the Play services security provider installer (play-services-basement): the real
 * one updates the security provider from the Play services app, which this machine does not have.
 * The stand-in keeps the platform's own provider and returns.
 */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
    }
}
