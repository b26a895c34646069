/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): where
 * a renderer takes its samples from.
 */
package com.google.android.exoplayer;

public interface SampleSource {
}
