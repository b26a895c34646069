package com.evnelix.plugdj.api.fragment;

/**
 * Pairs a fragment class with the tag used to identify it.
 */
public interface PDJFragmentInfo {

    Class getFragmentClass();

    String getFragmentTag();

}
