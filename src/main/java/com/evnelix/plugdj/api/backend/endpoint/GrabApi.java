/*
 * Declares one call that adds a grab, naming a playlist and a history entry in its @Name template.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface GrabApi {

    /**
     * playlistId is an int, yet its placeholder sits inside quotes in the template, as does
     * historyId.
     */
    @Summary(value = "_/grabs")
    @Name(value = "{\"playlistID\":\"{playlistId}\", \"historyID\": \"{historyId}\"}")
    public RestCall<StringArrayModel> addGrab(@QueryParam(value = "playlistId") int playlistID, @QueryParam(value = "historyId") String historyId);
}
