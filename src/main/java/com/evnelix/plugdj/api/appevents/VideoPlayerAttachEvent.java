/*
 * An AppEvent carrying one PDJVideoPlayer reference, which is stored as passed and returned
 * unchanged by getPlayer.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.ui.views.PDJVideoPlayer;

public class VideoPlayerAttachEvent implements AppEvent {
    private PDJVideoPlayer player;

    public VideoPlayerAttachEvent(PDJVideoPlayer player) {
        this.player = player;
    }

    public PDJVideoPlayer getPlayer() {
        return player;
    }
}
