/*
 * Maps playlist operations to routes under "_/playlists": listing, shuffling, activating,
 * renaming, creating and deleting playlists, and editing their media. Each method returns a
 * RestCall of a response model. A @PathParam "id" fills the {id} segment of a route. @QueryParam
 * values fill the same-named placeholders of the @Name JSON template. Numeric ids and id lists sit
 * unquoted in the templates, while names, authors and titles are quoted.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.MediaArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistActivateArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistListModel;
import com.evnelix.plugdj.api.backend.model.PlaylistMediaInsertArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistMediaUpdateArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJMedia;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Description;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.Order;
import xyz.pelvitro.dhttp.annotations.Path;
import xyz.pelvitro.dhttp.annotations.PathParam;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Summary;

public interface PlaylistEndpoint {

    @Path(value="_/playlists/{id}/shuffle")
    public RestCall<MediaArrayModel> shufflePlaylist(@PathParam(value = "id") int pId);

    @Description("_/playlists")
    @Order(10000)
    public RestCall<PlaylistArrayModel> listPlaylists();

    @Description("_/playlists/{id}/media")
    @Order(10000)
    public RestCall<MediaArrayModel> listPlaylistMedia(@PathParam(value = "id") int pId);

    /**
     * Both pPId and pMId are bound under the name "id": pPId as the route's path parameter, pMId
     * as the template's unquoted id field. Author and title stay quoted strings.
     */
    @Path("_/playlists/{id}/media/update")
    @Name("{\"id\":{id},\"author\":\"{author}\",\"title\":\"{title}\"}")
    public RestCall<PlaylistMediaUpdateArrayModel> updatePlaylistMedia(@PathParam(value = "id") int pPId, @QueryParam(value = "id") int pMId, @QueryParam(value = "author") String pArtist, @QueryParam(value = "title") String pTitle);

    /**
     * The varargs pIds are bound to mediaList and beforeID to bid. Both are unquoted, and the
     * template puts no brackets around mediaList, unlike the media slot in insertPlaylistMedia.
     */
    @Path("_/playlists/{id}/media/move")
    @Name("{\"ids\":{mediaList},\"beforeID\":{bid}}")
    public RestCall<MediaArrayModel> movePlaylistMedia(@PathParam(value = "id") int pPId, @QueryParam(value = "bid") int beforeID, @QueryParam(value = "mediaList") int... pIds);

    /**
     * The single PDJMedia fills the slot inside the media array brackets. Append is written as a
     * constant false in the template, so no argument can change it.
     */
    @Summary("_/playlists/{id}/media/insert")
    @Name("{\"media\":[{media}],\"append\":false}")
    public RestCall<PlaylistMediaInsertArrayModel> insertPlaylistMedia(@PathParam(value = "id") int pId, @QueryParam(value = "media") PDJMedia pMedia);

    @Path("_/playlists/{id}/rename")
    @Name("{\"name\":\"{name}\"}")
    public RestCall<StringArrayModel> renamePlaylist(@PathParam(value = "id") int pId, @QueryParam(value = "name") String pNewName);

    /**
     * Uses the same unbracketed mediaList placeholder as movePlaylistMedia, but without a
     * beforeID.
     */
    @Summary("_/playlists/{id}/media/delete")
    @Name("{\"ids\":{mediaList}}")
    public RestCall<MediaArrayModel> deletePlaylistMedia(@PathParam(value = "id") int pId, @QueryParam(value = "mediaList") int... pIds);

    /**
     * Takes no path parameter; the name goes only into the quoted template field.
     */
    @Summary("_/playlists")
    @Name("{\"name\":\"{name}\"}")
    public RestCall<PlaylistListModel> createPlaylist(@QueryParam(value = "name") String pName);

    @Path(value="_/playlists/{id}/activate")
    public RestCall<PlaylistActivateArrayModel> activatePlaylist(@PathParam(value = "id") int pId);

    @Route("_/playlists/{id}")
    public RestCall<StringArrayModel> deletePlaylist(@PathParam(value = "id") int pId);
}
