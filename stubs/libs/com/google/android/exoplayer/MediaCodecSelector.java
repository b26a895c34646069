/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): which
 * decoder a renderer uses.
 */
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
