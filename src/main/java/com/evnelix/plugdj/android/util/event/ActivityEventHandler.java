/*
 * Implements AppEvent and keeps a fixed reference to the Activity given at construction.
 */
package com.evnelix.plugdj.android.util.event;

import android.app.Activity;

import com.evnelix.plugdj.api.appevents.AppEvent;

public final class ActivityEventHandler implements AppEvent {
    private final Activity activity;

    public ActivityEventHandler(Activity activity) {
        this.activity = activity;
    }
}
