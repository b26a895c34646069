package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.IgnoredUser;

/**
 * Wraps one ignored user; the getter returns the same stored reference.
 */
public class IgnoredUserEvent2 implements AppEvent {

    private IgnoredUser ignoredUser;

    public IgnoredUserEvent2(IgnoredUser ignoredUser) {
        this.ignoredUser = ignoredUser;
    }

    public IgnoredUser getIgnoredUser() {
        return ignoredUser;
    }

}
