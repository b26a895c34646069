package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.RoomUserArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Cache;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Post;

public interface StaffApi {

    @Delete(value = "_/staff/{id}")
    RestCall<StringArrayModel> removeStaff(@Path(value = "id") int id);

    /**
     * uid and roleId go into the body unquoted, so each must render as a bare JSON value.
     */
    @Post(value = "_/staff/update")
    @Body(value = "{\"userID\":{uid},\"roleID\":{roleId}}")
    RestCall<StringArrayModel> updateStaff(@Field(value = "uid") int uid, @Field(value = "roleId") PDJRoomRole roleId);

    /**
     * Only the listing carries a cache setting; the removal and update calls have none.
     */
    @Get(value = "_/staff")
    @Cache(value = 10000)
    RestCall<RoomUserArrayModel> listStaff();
}
