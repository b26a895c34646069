/*
 * Declares the ignore-list calls: listing returns an IgnoredUserBatchModel, while adding and
 * removing by int id both return an IgnoredUserArrayModel.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.IgnoredUserArrayModel;
import com.evnelix.plugdj.api.backend.model.IgnoredUserBatchModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface IgnoreApi {

    @Description(value = "_/ignores")
    RestCall<IgnoredUserBatchModel> listIgnores();

    /**
     * Here the {id} placeholder is quoted in the template, unlike FriendApi.addFriend, which uses
     * the same key unquoted.
     */
    @Summary(value = "_/ignores")
    @Name(value = "{\"id\":\"{id}\"}")
    RestCall<IgnoredUserArrayModel> addIgnore(@QueryParam(value = "id") int id);

    @Route(value = "_/ignores/{id}")
    RestCall<IgnoredUserArrayModel> removeIgnore(@PathParam(value = "id") int id);
}
