/*
 * Current playback: history entry UUID, boxed playlist id, start time and the PDJMedia being
 * played.
 */
package com.evnelix.plugdj.api;

import java.util.Date;
import java.util.UUID;

public interface PDJPlayback {

    public UUID getHistoryId();

    public Integer getPlaylistId();

    public Date getStartTime();

    public PDJMedia getMedia();

}
