package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Post;

public interface GrabApi {

    /**
     * playlistId is an int, but it is quoted in the body, so it is sent as a JSON string.
     */
    @Post(value = "_/grabs")
    @Body(value = "{\"playlistID\":\"{playlistId}\", \"historyID\": \"{historyId}\"}")
    public RestCall<StringArrayModel> addGrab(@Field(value = "playlistId") int playlistID, @Field(value = "historyId") String historyId);
}
