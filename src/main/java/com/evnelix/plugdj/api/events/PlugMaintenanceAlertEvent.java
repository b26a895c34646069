/*
 * Parses the plugMaintenanceAlert payload as a bare integer and dispatches that number with the
 * room state. A non-numeric payload throws NumberFormatException from handle before any dispatch.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "plugMaintenanceAlert")
public class PlugMaintenanceAlertEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        int minutes = Integer.parseInt(data);
        PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(this, state, minutes));
    }
}
