/*
 * Pairs a fragment tag string with a fragment Class for PDJFragmentInfo. Both are fixed at
 * construction and returned unchanged by their getters.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import com.evnelix.plugdj.api.fragment.PDJFragmentInfo;

public class DefaultFragmentInfo implements PDJFragmentInfo {

    private final String fragmentTag;
    private final Class fragmentClass;

    /**
     * Both arguments are stored without checks, so a null tag or class reaches callers as is.
     */
    public DefaultFragmentInfo(String fragmentTag, Class fragmentClass) {
        this.fragmentTag = fragmentTag;
        this.fragmentClass = fragmentClass;
    }

    @Override
    public String getFragmentTag() {
        return fragmentTag;
    }

    @Override
    public Class getFragmentClass() {
        return fragmentClass;
    }
}
