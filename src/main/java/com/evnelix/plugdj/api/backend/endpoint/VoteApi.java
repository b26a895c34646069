/*
 * Declares one call that casts a vote on a history entry.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface VoteApi {

    /**
     * direction is an int, yet its placeholder is quoted in the template, like historyId; the key
     * historyID differs in case from the parameter name.
     */
    @Summary(value = "_/votes")
    @Name(value = "{\"direction\":\"{direction}\", \"historyID\": \"{historyId}\"}")
    public RestCall<StringArrayModel> vote(@QueryParam(value = "direction") int direction, @QueryParam(value = "historyId") String historyID);
}
