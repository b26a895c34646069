/*
 * Snapshot combining meta, booth, playback and the user list; role is a boxed Integer, and grabs
 * and votes map Integer to Integer.
 */
package com.evnelix.plugdj.api;

import java.util.List;
import java.util.Map;

public interface PDJRoomState {

    public PDJMeta getMeta();

    public PDJBooth getBooth();

    public PDJPlayback getPlayback();

    public List<PDJUser> getUsers();

    public Integer getRole();

    public Map<Integer, Integer> getGrabs();

    public Map<Integer, Integer> getVotes();

}
