/*
 * Declares the staff calls: listing staff, removing a member by int id, and changing a member's
 * role. Both write calls return a StringArrayModel.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.RoomUserArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface StaffApi {

    @Route(value = "_/staff/{id}")
    RestCall<StringArrayModel> removeStaff(@PathParam(value = "id") int id);

    /**
     * The template maps uid to the key userID and the PDJRoomRole argument, named roleId, to the
     * key roleID, both unquoted.
     */
    @Summary(value = "_/staff/update")
    @Name(value = "{\"userID\":{uid},\"roleID\":{roleId}}")
    RestCall<StringArrayModel> updateStaff(@QueryParam(value = "uid") int uid, @QueryParam(value = "roleId") PDJRoomRole roleId);

    @Description(value = "_/staff")
    @Order(value = 10000)
    RestCall<RoomUserArrayModel> listStaff();
}
