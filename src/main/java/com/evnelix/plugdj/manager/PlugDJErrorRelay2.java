package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * A simple {@link ErrorCallback} internal class designed to pass
 * exceptions to the {@link PlugDJ}'s global {@link PlugDJ#onError}
 * method.
 *
 */
final class PlugDJErrorRelay2 implements ErrorCallback {

    private final PlugDJ plugDJ;

    /**
     * The private constructor makes this factory the only way to build one, and the instance hands
     * every REST failure to the PlugDJ.
     */
    private PlugDJErrorRelay2(PlugDJ plugDJ){
        this.plugDJ = plugDJ;
    }

    static ErrorCallback create(PlugDJ plugDJ){
        return new PlugDJErrorRelay2(plugDJ);
    }

    @Override
    public void onError(Exception e, RestCall call) {
        plugDJ.onError(e, call);
    }
}
