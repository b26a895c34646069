package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * Forwards every REST error unchanged to the given PlugDJ; instances come only from create.
 */
final class PlugDjErrorReporter implements ErrorCallback {

    private final PlugDJ plugDJ;

    private PlugDjErrorReporter(PlugDJ plugDJ) {
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ) {
        return new PlugDjErrorReporter(plugDJ);
    }

    @Override
    public void onError(Exception t, RestCall call) {
        this.plugDJ.onError(t, call);
    }
}
