/*
 * Records a grab for the user id given as the bare payload and dispatches that id; the annotation
 * marks this handler disabled.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "grab", enabled = false)
public class GrabEvent extends RoomEvent {

	@Override
	public void handle(final PlugDJ dj, final PDJRoomState room, String data) {
		final int id = Integer.valueOf(data);
		PlugDJ.runOnMainThread(() -> {
			// room may be null, so the grab is stored only when a room exists; dispatch happens
			// either way.
			if (room != null) {
				room.getGrabs().put(id, 1);
			}
			PlugDJ.getInstance().getSessionManager().dispatch(GrabEvent.this, room, id);
		});
	}

}
