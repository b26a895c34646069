/*
 * Declares room calls in the same style: paths in dhttp annotations, request bodies as @Name
 * templates filled from @QueryParam values, and path segments from @PathParam. Four methods share
 * the _/rooms/update path, and each of their templates names just one field. search and
 * getFavorites take @HeaderParam arguments and have no template at all. Every call returns a
 * RestCall wrapping a response model.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.RoomArrayModel;
import com.evnelix.plugdj.api.backend.model.RoomStateArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.HeaderParam;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface RoomEndpoint
{
    /**
     * welcome is placed inside quotes, as are name and description in the other update calls,
     * while minChatLevel is left bare.
     */
    @Summary("_/rooms/update")
    @Name("{\"welcome\":\"{welcome}\"}")
    RestCall<StringArrayModel> updateWelcome(@QueryParam("welcome") String welcome);
    
    @Summary("_/rooms/join")
    @Name("{\"slug\":\"{slug}\"}")
    RestCall<StringArrayModel> join(@QueryParam("slug") String slug);

    @Description("_/rooms")
    @Order(30000)
    RestCall<RoomArrayModel> search(@HeaderParam("q") String keywords, @HeaderParam("page") int page, @HeaderParam("limit") int limit);

    @Route("_/rooms/favorites/{id}")
    RestCall<StringArrayModel> getFavorite(@PathParam("id") int id);

    @Summary("_/rooms/update")
    @Name("{\"minChatLevel\":{minChatLevel}}")
    RestCall<StringArrayModel> updateMinChatLevel(@QueryParam("minChatLevel") int minChatLevel);

    @Summary("_/rooms/update")
    @Name("{\"name\":\"{name}\"}")
    RestCall<StringArrayModel> updateName(@QueryParam("name") String name);

    @Summary("_/rooms/update")
    @Name("{\"description\":\"{description}\"}")
    RestCall<StringArrayModel> updateDescription(@QueryParam("description") String description);

    /**
     * Same path as join, but the slug is fixed to dashboard in the template, so no argument is
     * needed.
     */
    @Summary("_/rooms/join")
    @Name("{\"slug\":\"dashboard\"}")
    RestCall<StringArrayModel> joinDashboard();

    @Description("_/rooms/state")
    RestCall<RoomStateArrayModel> getState();

    /**
     * The int id is quoted, so id 7 gives {"id":"7"}, whereas getFavorite puts the id into the
     * path instead.
     */
    @Summary("_/rooms/favorites")
    @Name("{\"id\":\"{id}\"}")
    RestCall<StringArrayModel> addFavorite(@QueryParam("id") int id);

    @Description("_/rooms/favorites")
    RestCall<RoomArrayModel> getFavorites(@HeaderParam("q") String keywords, @HeaderParam("page") int page, @HeaderParam("limit") int limit);
}
