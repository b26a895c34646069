package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.ChatHistoryArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Query;

public interface ChatApi {

    /**
     * limit goes in the query string, and the int is passed through without any range check.
     */
    @Get(value = "_/chat/history")
    RestCall<ChatHistoryArrayModel> getChatHistory(@Query(value = "limit") int limit);

    /**
     * cid is a string path segment, unlike the int IDs the other endpoints use.
     */
    @Delete(value = "_/chat/{cid}")
    RestCall<StringArrayModel> deleteChat(@Path(value = "cid") String cid);

}
