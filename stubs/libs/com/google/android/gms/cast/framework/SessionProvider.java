/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): a provider of sessions of another kind than Cast.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
