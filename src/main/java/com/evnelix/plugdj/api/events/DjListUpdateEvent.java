/*
 * Replaces the room's waitlist with the payload's JSON array of user ids on the main thread, then
 * dispatches that list.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

import java.util.ArrayList;

@EventConfig(registrationStatus = "djListUpdate")
public class DjListUpdateEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, final PDJRoomState room, String data) {
		final ArrayList<Integer> list = new Gson().fromJson(data, new TypeToken<ArrayList<Integer>>() { }.getType());
		PlugDJ.runOnMainThread(() -> {
			// A JSON null payload yields a null list; the waitlist is then emptied and listeners
			// receive null.
			if (list == null) {
				room.getBooth().getWaitingDJs().clear();
			} else {
				room.getBooth().setWaitingDJs(list);
			}
			PlugDJ.getInstance().getSessionManager().dispatch(DjListUpdateEvent.this, room, list);
		});
	}

}
