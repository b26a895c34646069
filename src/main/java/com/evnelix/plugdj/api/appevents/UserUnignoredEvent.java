/*
 * An AppEvent that carries one IgnoredUser, passed to the constructor and returned unchanged by
 * getIgnoredUser, with no other state.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.IgnoredUser;

public class UserUnignoredEvent implements AppEvent {

    private IgnoredUser ignoredUser;

    public UserUnignoredEvent(IgnoredUser ignoredUser) {
        this.ignoredUser = ignoredUser;
    }

    public IgnoredUser getIgnoredUser() {
        return ignoredUser;
    }

}
