/*
 * Event interface that carries the joining user as the PDJUser type from the api package, not the
 * model one.
 */
package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJUser;

public interface PDJUserJoin extends PDJEvent {
    PDJUser getUser();
}
