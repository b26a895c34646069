/*
 * Declares the friend calls: listing friends and pending invites, and adding, removing or ignoring
 * a user by int id. Each write call returns a StringArrayModel, while the two reads return their
 * own array models.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.FriendUserArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.UserInviteArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Summary;
import xyz.pelvitro.dhttp.annotations.PathParam;

public interface FriendApi {

    @Description(value = "_/friends")
    RestCall<FriendUserArrayModel> listFriends();

    @Summary(value = "_/friends")
    @Name(value = "{\"id\":{id}}")
    RestCall<StringArrayModel> addFriend(@QueryParam(value = "id") int id);

    @Route(value = "_/friends/{id}")
    RestCall<StringArrayModel> removeFriend(@PathParam(value = "id") int id);

    @Description(value = "_/friends/invites")
    RestCall<UserInviteArrayModel> listFriendInvites();

    @Path(value = "_/friends/ignore")
    @Name(value = "{\"id\":{id}}")
    RestCall<StringArrayModel> ignoreFriend(@QueryParam(value = "id") int id);

}
