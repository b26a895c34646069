/*
 * Declares booth and waitlist calls as methods returning RestCall wrappers of response models,
 * with each path set in one of four dhttp annotations: @Description, @Summary, @Path or @Route.
 * The same path can appear on two methods that differ only in annotation kind. Request bodies are
 * written as @Name templates whose brace placeholders match the @QueryParam names, while @Route
 * paths take a @PathParam inside the path instead.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.BoothBanArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface BoothEndpoint
{
    @Description("_/booth/waitlistban")
    RestCall<BoothBanArrayModel> getWaitlistBans();

    /**
     * userId is quoted in the template while position is bare, so userId 5 and position 2 give
     * {"userID":"5","position":2}.
     */
    @Summary("_/booth/move")
    @Name("{\"userID\":\"{userId}\",\"position\":{position}}")
    RestCall<StringArrayModel> move(@QueryParam("userId") int userId, @QueryParam("position") int position);

    /**
     * Here userID is a bare number, unlike move, and the reason and duration placeholders are also
     * left unquoted.
     */
    @Summary(value = "_/booth/waitlistban")
    @Name("{\"userID\": {userId}, \"reason\": {reason}, \"duration\": {duration}}")
    RestCall<StringArrayModel> waitlistBan(@QueryParam("userId") int userId, @QueryParam("reason") PDJBanReason reason, @QueryParam("duration") PDJBoothBanDuration duration);

    @Path("_/booth/cycle")
    @Name("{\"shouldCycle\":{cycle}}")
    RestCall<StringArrayModel> setCycle(@QueryParam("cycle") boolean cycle);

    @Path("_/booth/lock")
    @Name("{\"isLocked\":{locked},\"removeAllDJs\":{removeAllDJs}}")
    RestCall<StringArrayModel> setLock(@QueryParam("locked") boolean locked, @QueryParam("removeAllDJs") boolean removeAllDJs);

    /**
     * Both placeholders are quoted, and the JSON key userID differs from the parameter name id.
     */
    @Summary("_/booth/skip")
    @Name("{\"userID\":\"{id}\", \"historyID\": \"{historyId}\"}")
    RestCall<StringArrayModel> skip(@QueryParam("id") int id, @QueryParam("historyId") String historyId);
    
    /**
     * The user id is placed in the path through the matching {userId} segment, not in a body
     * template.
     */
    @Route("_/booth/waitlistban/{userId}")
    RestCall<StringArrayModel> getWaitlistBan(@PathParam("userId") int userId);
    
    @Summary("_/booth/skip/me")
    RestCall<StringArrayModel> skipMe();
    
    @Route("_/booth/remove/{userId}")
    RestCall<StringArrayModel> removeDJ(@PathParam("userId") int userId);

    /**
     * The body key is id while the parameter is userId, and the value is unquoted.
     */
    @Summary("_/booth/add")
    @Name("{\"id\":{userId}}")
    RestCall<StringArrayModel> addDJ(@QueryParam("userId") int userId);

    @Summary("_/booth")
    RestCall<StringArrayModel> getBooth();

    /**
     * Same path as getBooth, differing only in annotation kind.
     */
    @Route("_/booth")
    RestCall<StringArrayModel> getBoothDetails();
}
