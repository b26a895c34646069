package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.IgnoredUserArrayModel;
import com.evnelix.plugdj.api.backend.model.IgnoredUserBatchModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Post;

public interface IgnoreApi {

    /**
     * Listing returns a batch model, while add and remove return an array model.
     */
    @Get(value = "_/ignores")
    RestCall<IgnoredUserBatchModel> listIgnores();

    /**
     * id is quoted in the body, so the int is sent as a JSON string.
     */
    @Post(value = "_/ignores")
    @Body(value = "{\"id\":\"{id}\"}")
    RestCall<IgnoredUserArrayModel> addIgnore(@Field(value = "id") int id);

    @Delete(value = "_/ignores/{id}")
    RestCall<IgnoredUserArrayModel> removeIgnore(@Path(value = "id") int id);
}
