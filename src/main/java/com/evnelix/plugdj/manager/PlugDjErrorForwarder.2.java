package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * Forwards every REST error unchanged to the given PlugDJ; instances come only from create.
 */
final class PlugDjErrorForwarder implements ErrorCallback {

    private final PlugDJ plugDJ;

    private PlugDjErrorForwarder(PlugDJ plugDJ) {
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ) {
        return new PlugDjErrorForwarder(plugDJ);
    }

    @Override
    public void onError(Exception t, RestCall call) {
        this.plugDJ.onError(t, call);
    }
}
