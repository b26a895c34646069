package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.FriendUserArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.UserInviteArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Post;
import xyz.pelvitro.dhttp.annotations.Put;

public interface FriendApi {

    @Get(value = "_/friends")
    RestCall<FriendUserArrayModel> listFriends();

    /**
     * The id is unquoted here, so it is sent as a JSON number.
     */
    @Post(value = "_/friends")
    @Body(value = "{\"id\":{id}}")
    RestCall<StringArrayModel> addFriend(@Field(value = "id") int id);

    @Delete(value = "_/friends/{id}")
    RestCall<StringArrayModel> removeFriend(@Path(value = "id") int id);

    /**
     * Invites come from their own path and model, separate from the friend list.
     */
    @Get(value = "_/friends/invites")
    RestCall<UserInviteArrayModel> listFriendInvites();

    /**
     * This uses PUT with an id in the body, unlike removeFriend, which takes the id in the path.
     */
    @Put(value = "_/friends/ignore")
    @Body(value = "{\"id\":{id}}")
    RestCall<StringArrayModel> ignoreFriend(@Field(value = "id") int id);

}
