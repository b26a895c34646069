/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): a session with a receiver device.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }
}
