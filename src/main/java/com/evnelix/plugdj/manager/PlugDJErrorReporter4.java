/*
 * Passes each error the REST helper reports, together with the failing call, to the PlugDJ held
 * since creation. The private constructor leaves the static factory as the only way to build one.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

// Forwards failed REST calls to PlugDJ.
final class PlugDJErrorReporter4 implements ErrorCallback {
    private final PlugDJ plugDJ;

    private PlugDJErrorReporter4(PlugDJ plugDJ) {
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ) {
        return new PlugDJErrorReporter4(plugDJ);
    }

    @Override
    public void onError(Exception ex, RestCall call) {
        plugDJ.onError(ex, call);
    }
}
