/*
 * Reads the deleted message's chat id from key c and dispatches it with the room on the main
 * thread.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

import org.json.JSONException;
import org.json.JSONObject;

@EventConfig(registrationStatus = "chatDelete")
public class ChatDeleteEvent extends RoomEvent {

	@Override
	public void handle(PlugDJ dj, PDJRoomState room, String data) throws JSONException {
		JSONObject jdata = new JSONObject(data);
		// getString throws JSONException if c is absent, so nothing is dispatched.
		final String cid = jdata.getString("c");
		PlugDJ.runOnMainThread(() -> {
			PlugDJ.getInstance().getSessionManager().dispatch(ChatDeleteEvent.this, room, cid);
		});
	}

}
