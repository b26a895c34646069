/*
 * Holds one activity Class for PDJActivityInfo. The constructor sets it once, and getActivityClass
 * returns it as is; the raw Class type has no generic bound.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import com.evnelix.plugdj.api.activity.PDJActivityInfo;

public class DefaultActivityInfo implements PDJActivityInfo {

    private final Class activityClass;

    public DefaultActivityInfo(Class activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public Class getActivityClass() {
        return activityClass;
    }
}
