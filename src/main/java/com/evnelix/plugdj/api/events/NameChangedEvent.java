/*
 * Handles nameChanged outside any room: the payload is ignored and dispatch receives null as its
 * data, so listeners learn only that the event occurred.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "nameChanged", handledWithoutRoom = true)
public class NameChangedEvent implements EventHandler {

    @Override
    public void handle(PlugDJ dj, String data) {
        PlugDJ.runOnMainThread(() -> PlugDJ.getInstance().getSessionManager().dispatch(this, null));
    }
}
