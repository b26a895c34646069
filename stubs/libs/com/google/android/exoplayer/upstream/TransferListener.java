/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): told
 * of data transfers; the stand-in makes none.
 */
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
