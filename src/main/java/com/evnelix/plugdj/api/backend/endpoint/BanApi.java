package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.BanArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Cache;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Post;

public interface BanApi {

    @Get(value = "_/bans")
    @Cache(value = 10000)
    RestCall<BanArrayModel> listBans();

    /**
     * reason and duration are placed unquoted in the body, so their rendered form must be valid
     * JSON on its own.
     */
    @Post(value = "_/bans/add")
    @Body(value = "{\"userID\":{userId},\"reason\":{reason},\"duration\":{duration}}")
    RestCall<StringArrayModel> addBan(@Field(value = "userId") int userId, @Field(value = "reason") PDJBanReason reason, @Field(value = "duration") PDJBanDuration duration);

    /**
     * Bans are removed by the user ID in the path, not by a ban record ID.
     */
    @Delete(value = "_/bans/{userId}")
    RestCall<StringArrayModel> removeBan(@Path(value = "userId") int userId);
}
