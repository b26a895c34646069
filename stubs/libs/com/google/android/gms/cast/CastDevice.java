/*
 * Stand-in for the Google Cast SDK (play-services-cast, not served by any registry reached here):
 * a Cast device, here the one device route of the media router stand-in.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
