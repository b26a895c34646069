package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * Forwards every REST error unchanged to the given PlugDJ; instances come only from create.
 */
final class PlugDjErrorRelay implements ErrorCallback {

    private final PlugDJ plugDJ;

    private PlugDjErrorRelay(PlugDJ plugDJ) {
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ) {
        return new PlugDjErrorRelay(plugDJ);
    }

    @Override
    public void onError(Exception t, RestCall call) {
        this.plugDJ.onError(t, call);
    }
}
