/*
 * Declares two chat calls: reading the history and deleting one chat entry by its cid string.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.ChatHistoryArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.HeaderParam;

public interface ChatApi {

    @Description(value = "_/chat/history")
    RestCall<ChatHistoryArrayModel> getChatHistory(@HeaderParam(value = "limit") int limit);

    /**
     * {cid} is bound from the String parameter of the same name.
     */
    @Route(value = "_/chat/{cid}")
    RestCall<StringArrayModel> deleteChat(@PathParam(value = "cid") String cid);

}
