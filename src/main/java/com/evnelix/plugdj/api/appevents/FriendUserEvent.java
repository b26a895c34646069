/*
 * An AppEvent that wraps one PDJFriendUser, fixed when the event is constructed.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJFriendUser;

public class FriendUserEvent implements AppEvent {

    private PDJFriendUser friendUser;

    public FriendUserEvent(PDJFriendUser friendUser) {
        this.friendUser = friendUser;
    }

}
