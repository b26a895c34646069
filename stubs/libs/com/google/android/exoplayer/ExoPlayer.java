/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): a
 * media player that fetches and plays nothing. prepare() moves it through STATE_PREPARING to
 * STATE_READY, stop() back to STATE_IDLE; the listeners hear each change on the thread that made
 * the player.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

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
            return new SilentPlayer(rendererCount);
        }
    }

    /** The player that newInstance hands out. */
    final class SilentPlayer implements ExoPlayer {
        private final Handler eventHandler =
                new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
        private final int rendererCount;
        private boolean playWhenReady;
        private int state = STATE_IDLE;
        private long positionMs;

        SilentPlayer(int rendererCount) {
            this.rendererCount = rendererCount;
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            if (this.playWhenReady != playWhenReady) {
                this.playWhenReady = playWhenReady;
                notifyState();
                eventHandler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                });
            }
        }

        @Override
        public void seekTo(long positionMs) {
            this.positionMs = positionMs;
        }

        @Override
        public void prepare(TrackRenderer... renderers) {
            if (renderers.length != rendererCount) {
                throw new IllegalArgumentException("Expected " + rendererCount + " renderers, got " + renderers.length);
            }
            if (state != STATE_IDLE) {
                throw new IllegalStateException("The player is already prepared");
            }
            setState(STATE_PREPARING);
            setState(STATE_READY);
        }

        @Override
        public void stop() {
            setState(STATE_IDLE);
        }

        @Override
        public void release() {
            state = STATE_IDLE;
            listeners.clear();
            eventHandler.removeCallbacksAndMessages(null);
        }

        private void setState(int state) {
            if (this.state != state) {
                this.state = state;
                notifyState();
            }
        }

        private void notifyState() {
            boolean playWhenReady = this.playWhenReady;
            int state = this.state;
            eventHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            });
        }
    }
}
