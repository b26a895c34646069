/*
 * Stand-in for the YouTube Android Player API (a jar that needs the YouTube app, served by no registry reached here): a
 * support fragment whose player shows no video. Once its view exists, initialize() succeeds with a
 * player that shows the id of the loaded video and whether it plays, on a black panel.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;
    private PanelPlayer player;
    private boolean restored;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * Any non-empty key succeeds and no YouTube service is checked, so onInitializationFailure is
     * never called, unlike the real fragment.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        this.listener = listener;
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.BLACK);
        panel.setTextColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER);
        panel.setMinimumHeight((int) (200 * inflater.getContext().getResources().getDisplayMetrics().density));
        player = new PanelPlayer(panel);
        restored = savedInstanceState != null;
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        player = null;
        super.onDestroyView();
    }

    private void deliver() {
        if (listener != null && player != null) {
            YouTubePlayer.OnInitializedListener l = listener;
            listener = null;
            l.onInitializationSuccess(this, player, restored);
        }
    }

    private static final class PanelPlayer implements YouTubePlayer {
        private final TextView panel;
        private String videoId;
        private boolean playing;

        PanelPlayer(TextView panel) {
            this.panel = panel;
        }

        /**
         * The style and the fullscreen flag are ignored here, whereas the real player changes its
         * controls to match.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
            show();
        }

        @Override
        public void play() {
            playing = videoId != null;
            show();
        }

        private void show() {
            panel.setText(videoId == null ? "" : "YouTube video " + videoId + (playing ? " (playing)" : " (paused)"));
        }
    }
}
