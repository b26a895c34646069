package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.ui.views.PDJVideoPlayer;

/**
 * Same payload as VideoPlayerAttachEvent, but a separate type so listeners can tell them apart.
 */
public class VideoPlayerStateEvent implements AppEvent {
    private PDJVideoPlayer player;

    public VideoPlayerStateEvent(PDJVideoPlayer player) {
        this.player = player;
    }

    public PDJVideoPlayer getPlayer() {
        return player;
    }
}
