/*
 * Declares the ban calls as annotated interface methods, each returning a RestCall typed by the
 * model it yields. The request shape comes from xyz.pelvitro.dhttp annotations rather than code.
 * Adding and removing both identify the user by an int id.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.BanArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface BanApi {

    @Description(value = "_/bans")
    @Order(value = 10000)
    RestCall<BanArrayModel> listBans();

    @Summary(value = "_/bans/add")
    @Name(value = "{\"userID\":{userId},\"reason\":{reason},\"duration\":{duration}}")
    RestCall<StringArrayModel> addBan(@QueryParam(value = "userId") int userId, @QueryParam(value = "reason") PDJBanReason reason, @QueryParam(value = "duration") PDJBanDuration duration);

    @Route(value = "_/bans/{userId}")
    RestCall<StringArrayModel> removeBan(@PathParam(value = "userId") int userId);
}
