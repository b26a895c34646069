package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.MuteArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Body;
import xyz.pelvitro.dhttp.annotations.Delete;
import xyz.pelvitro.dhttp.annotations.Field;
import xyz.pelvitro.dhttp.annotations.Get;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.Post;

public interface MuteApi {

    /**
     * This uses the same body shape as adding a ban; reason and duration go in unquoted and must
     * render as bare JSON.
     */
    @Post(value = "_/mutes")
    @Body(value = "{\"userID\":{userId},\"reason\":{reason},\"duration\":{duration}}")
    RestCall<StringArrayModel> addMute(@Field(value = "userId") int userId, @Field(value = "reason") PDJMuteReason reason, @Field(value = "duration") PDJMuteDuration duration);

    @Delete(value = "_/mutes/{userId}")
    RestCall<StringArrayModel> removeMute(@Path(value = "userId") int userId);

    /**
     * Unlike the ban listing, this list call has no cache setting.
     */
    @Get(value = "_/mutes")
    RestCall<MuteArrayModel> listMutes();

}
