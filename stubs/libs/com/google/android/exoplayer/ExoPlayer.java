/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): a
 * media player that fetches and plays nothing. prepare() moves it through STATE_PREPARING to
 * STATE_READY, stop() back to STATE_IDLE; the listeners hear each change on the thread that made
 * the player.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void prepare(TrackRenderer... renderers);

    void stop();

    void release();

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }
}
