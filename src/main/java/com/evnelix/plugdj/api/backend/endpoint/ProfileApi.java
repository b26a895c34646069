/*
 * Declares a single call that fetches one user's profile by int id.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.ProfileArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;

public interface ProfileApi {

    @Description(value = "_/profile/{id}")
    @Order(value = 30000)
    public RestCall<ProfileArrayModel> getProfile(@PathParam(value = "id") int id);
}
