/*
 * Stand-in for the YouTube Android Player API (a jar that needs the YouTube app, served by no registry reached here): why
 * a player could not be initialized.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, SERVICE_DISABLED, SERVICE_INVALID, DEVELOPER_KEY_INVALID, INTERNAL_ERROR
}
