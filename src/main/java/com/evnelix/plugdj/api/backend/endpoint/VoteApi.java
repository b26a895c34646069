package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Post;

public interface VoteApi {

    /**
     * direction is an int, but it is quoted in the body, so it arrives as a JSON string.
     */
    @Post(value = "_/votes")
    @Body(value = "{\"direction\":\"{direction}\", \"historyID\": \"{historyId}\"}")
    public RestCall<StringArrayModel> vote(@Field(value = "direction") int direction, @Field(value = "historyId") String historyID);
}
