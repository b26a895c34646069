/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): the actions of the Cast media notification.
 */
package com.google.android.gms.cast.framework.media;

public class MediaIntentReceiver {
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";
}
