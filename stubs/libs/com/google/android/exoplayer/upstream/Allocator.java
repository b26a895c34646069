/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): the
 * buffer memory of a source.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
