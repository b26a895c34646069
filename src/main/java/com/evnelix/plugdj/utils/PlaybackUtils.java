package com.evnelix.plugdj.utils;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJPlayback;

public class PlaybackUtils {

    /**
     * Milliseconds since the playback started, with the server start time moved to the local clock
     * (as the song bar does); 0 when the start is unknown or still ahead.
     */
    public static long getElapsedMillis(PDJPlayback playback) {
        if (playback == null || playback.getStartTime() == null) return 0;
        long startTime = playback.getStartTime().getTime() + PlugDJ.getInstance().getLastActivityTime();
        return Math.max(0, System.currentTimeMillis() - startTime);
    }
}
