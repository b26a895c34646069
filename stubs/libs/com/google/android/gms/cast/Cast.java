/*
 * Stand-in for the Google Cast SDK (play-services-cast, not served by any registry reached here):
 * the callback for messages from a receiver application.
 */
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
