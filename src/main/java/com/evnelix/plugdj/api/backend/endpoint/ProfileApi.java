package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.ProfileModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Cache;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;

public interface ProfileApi {

    /**
     * Profile lookups carry a cache value of 30000, three times that of the staff and ban lists.
     */
    @Get(value = "_/profile/{id}")
    @Cache(value = 30000)
    public RestCall<ProfileModel> getProfile(@Path(value = "id") int id);
}
