/*
 * An AppEvent that carries one PDJRoom, set by the constructor and read back through getRoom.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJRoom;

public class RoomEvent implements AppEvent {
    private PDJRoom room;

    public RoomEvent(PDJRoom room) {
        this.room = room;
    }

    public PDJRoom getRoom() {
        return room;
    }

}
