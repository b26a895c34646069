/*
 * Stand-in for the Google Cast SDK (play-services-cast, not served by any registry reached here):
 * a Cast device. No device is ever found here, so the stand-in makes none.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
