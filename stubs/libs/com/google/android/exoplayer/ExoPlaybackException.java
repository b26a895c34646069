/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): an
 * error of the player.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
