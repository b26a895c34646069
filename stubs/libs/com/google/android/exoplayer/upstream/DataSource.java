/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): where
 * media data is read from.
 */
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
