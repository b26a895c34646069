/*
 * Groups user lookups and signup checks as routes under "_/users". The numeric id of getUser is
 * bound into the route as a @PathParam. String ids and usernames go either into the route or into
 * quoted @Name template fields.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.MeArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.UserArrayModel;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.QueryParam;

public interface UserEndpoint {

    @Description("_/users/{id}")
    @Order(10000)
    public RestCall<UserArrayModel> getUser(@PathParam(value = "id") int pId);

    /**
     * The id is a String here and is quoted in the template, unlike the int path id of getUser.
     */
    @Path(value="_/users/badge")
    @Name(value = "{\"id\":\"{id}\"}")
    public RestCall<StringArrayModel> getUserBadge(@QueryParam(value = "id") String pId);

    /**
     * The response type is Object rather than a model class, unlike the other methods here.
     */
    @Description("_/users/validate/{username}")
    @Order(10000)
    public RestCall<Object> validateUsername(@PathParam(value = "username") String pUsername);

    @Path(value="_/users/signup/username")
    @Name(value = "{\"username\":\"{username}\"}")
    RestCall<StringArrayModel> checkSignupUsername(@QueryParam(value = "username") String pUsername);

    @Description("_/users/me")
    @Order(30000)
    RestCall<MeArrayModel> getCurrentUser();

    @Path(value="_/users/avatar")
    @Name(value = "{\"id\":\"{id}\"}")
    public RestCall<StringArrayModel> getAvatar(@QueryParam(value = "id") String pId);
}
