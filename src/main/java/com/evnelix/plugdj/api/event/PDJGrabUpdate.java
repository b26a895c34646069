package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJUser;

/**
 * This event returns a PDJUser from com.evnelix.plugdj.api, the same type as PDJFriendJoin.
 */
public interface PDJGrabUpdate extends PDJEvent {
    PDJUser getUser();
}
