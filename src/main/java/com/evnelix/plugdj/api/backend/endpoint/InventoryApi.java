/*
 * Declares two parameterless reads of the store inventory, one for badges and one for avatars,
 * each typed by its own array model.
 */
package com.evnelix.plugdj.api.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.AvatarInfoArrayModel;
import com.evnelix.plugdj.api.backend.model.BadgeArrayModel;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;

public interface InventoryApi {

    @Description(value = "_/store/inventory/badges")
    RestCall<BadgeArrayModel> getBadges();

    @Description(value = "_/store/inventory/avatars")
    RestCall<AvatarInfoArrayModel> getAvatars();

}
