/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): what
 * renders one track of the media.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
