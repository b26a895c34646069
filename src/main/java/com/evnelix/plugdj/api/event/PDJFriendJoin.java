package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJUser;

/**
 * This PDJUser is com.evnelix.plugdj.api.PDJUser, not the model package class.
 */
public interface PDJFriendJoin extends PDJEvent {
    PDJUser getUser();
}
