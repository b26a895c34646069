/*
 * Callback contract: handle receives the PlugDJ instance and a JSON string.
 */
package com.evnelix.plugdj.api.websocket.model;

import com.evnelix.plugdj.PlugDJ;

public interface EventHandler {

    void handle(PlugDJ pPlugDJ, String pJson);

}
