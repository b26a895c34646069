/*
 * Declares mute calls shaped like BanApi: add with a user id, PDJMuteReason and PDJMuteDuration,
 * remove by user id, and list all mutes.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.MuteArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface MuteApi {

    @Summary(value = "_/mutes")
    @Name(value = "{\"userID\":{userId},\"reason\":{reason},\"duration\":{duration}}")
    RestCall<StringArrayModel> addMute(@QueryParam(value = "userId") int userId, @QueryParam(value = "reason") PDJMuteReason reason, @QueryParam(value = "duration") PDJMuteDuration duration);

    @Route(value = "_/mutes/{userId}")
    RestCall<StringArrayModel> removeMute(@PathParam(value = "userId") int userId);

    @Description(value = "_/mutes")
    RestCall<MuteArrayModel> listMutes();

}
