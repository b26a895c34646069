/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): the
 * audio renderer, which keeps its source and plays nothing.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    private final SampleSource source;
    private final MediaCodecSelector mediaCodecSelector;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
    }
}
