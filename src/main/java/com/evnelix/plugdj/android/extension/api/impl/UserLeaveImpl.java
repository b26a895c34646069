/*
 * Immutable event value for PDJUserLeave holding one int user id, fixed by the constructor and
 * returned unchanged by getUserId.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import com.evnelix.plugdj.api.event.PDJUserLeave;

public final class UserLeaveImpl implements PDJUserLeave {

    private final int userId;

    public UserLeaveImpl(final int userId) {
        this.userId = userId;
    }

    @Override
    public int getUserId() {
        return userId;
    }

}
