package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * Forwards every dhttp error, together with its call, to the owning PlugDJ's onError.
 */
final class PlugDJErrorHandler implements ErrorCallback {

    private final PlugDJ plugDJ;

    private PlugDJErrorHandler(PlugDJ plugDJ) {
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ) {
        return new PlugDJErrorHandler(plugDJ);
    }

    @Override
    public void onError(Exception e, RestCall call) {
        plugDJ.onError(e, call);
    }

}
