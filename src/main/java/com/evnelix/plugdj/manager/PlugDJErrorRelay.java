package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

/**
 * Holds a strong reference to the PlugDJ instance. Every error, with the request that failed, is
 * passed unchanged to PlugDJ.onError.
 * Forwards every REST error unchanged to the given PlugDJ; instances come only from create.
 */
final class PlugDJErrorRelay implements ErrorCallback {

    /**
     * PlugDJ instance that receives the errors.
     */
    private final PlugDJ plugDJ;

    /**
     * Private constructor.
     *
     * @param plugDJ PlugDJ instance that receives the errors.
     */
    private PlugDJErrorRelay(PlugDJ plugDJ)
    {
        this.plugDJ = plugDJ;
    }

    /**
     * Create a new error handler.
     *
     * @param plugDJ PlugDJ instance that receives the errors.
     * @return The error handler instance.
     */
    static ErrorCallback create(PlugDJ plugDJ)
    {
        return new PlugDJErrorRelay(plugDJ);
    }

    /** Forwards the error to the PlugDJ instance. */
    @Override
    public void onError(Exception e, RestCall call) {
        this.plugDJ.onError(e, call);
    }

}
