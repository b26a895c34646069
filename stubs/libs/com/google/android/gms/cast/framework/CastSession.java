/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): a session with a Cast device. No device is ever found here, so no session starts.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class CastSession extends Session {
    private final CastDevice castDevice;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public boolean isConnecting() {
        return false;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public void sendMessage(String namespace, String message) {
    }
}
