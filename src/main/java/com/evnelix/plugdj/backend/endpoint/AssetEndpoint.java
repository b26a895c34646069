/*
 * Declares four parameterless calls on the mobile paths, each returning a RestCall typed by its
 * response model, with the path string given in a dhttp @Description annotation.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.InitArrayModel;
import com.evnelix.plugdj.api.backend.model.ObjectArrayModel;
import com.evnelix.plugdj.api.backend.model.UriMapArrayModel;
import com.evnelix.plugdj.api.backend.model.VersionArrayModel;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.Order;

public interface AssetEndpoint
{
    @Description("_/mobile/versions")
    RestCall<VersionArrayModel> getVersions();

    @Description("_/mobile/init")
    RestCall<InitArrayModel> getInit();

    @Description("_/mobile/guest")
    RestCall<ObjectArrayModel> getGuest();

    @Description("_/mobile/assets")
    @Order(600000)
    RestCall<UriMapArrayModel> getAssets();
}
