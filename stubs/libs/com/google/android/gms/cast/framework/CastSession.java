/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): a session with the stand-in's Cast device. No receiver runs: each message the app
 * sends is written to the log (tag "CastSession", "namespace message") for a run to read.
 */
package com.google.android.gms.cast.framework;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;

public class CastSession extends Session {
    private final CastDevice castDevice;
    boolean connecting = true;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public void sendMessage(String namespace, String message) {
        Log.i("CastSession", namespace + " " + message);
    }
}
