package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface SocketEndpoint
{
    /**
     * Tells the backend that this session's websocket has been opened.
     */
    @Summary("_/auth/socket")
    RestCall<StringArrayModel> notifySocketConnected();
}
