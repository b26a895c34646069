/*
 * Handles plugMaintenance outside any room by dispatching the event with null data; the payload is
 * ignored.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

@EventConfig(registrationStatus = "plugMaintenance", handledWithoutRoom = true)
public class PlugMaintenanceModeEvent implements EventHandler {

    @Override
    public void handle(PlugDJ dj, String data) {
        PlugDJ.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Inside the anonymous Runnable a plain this would be the Runnable, so the
                // qualified PlugMaintenanceModeEvent.this is needed to pass the handler.
                PlugDJ.getInstance().getSessionManager().dispatch(PlugMaintenanceModeEvent.this, null);
            }
        });
    }
}
