package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.IntArrayEvent;
import com.evnelix.plugdj.api.appevents.MediaArrayEvent;
import com.evnelix.plugdj.api.appevents.MediaMoveEvent;
import com.evnelix.plugdj.api.appevents.PlaylistCreateEvent;
import com.evnelix.plugdj.api.appevents.PlaylistEvent;
import com.evnelix.plugdj.api.appevents.PlaylistMediaEvent;
import com.evnelix.plugdj.api.appevents.PlaylistOnlyEvent;
import com.evnelix.plugdj.api.appevents.PlaylistPairEvent;
import com.evnelix.plugdj.api.appevents.PlaylistStringsEvent;
import com.evnelix.plugdj.api.appevents.PlaylistUpdateEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.model.MediaArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistActivateArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistListModel;
import com.evnelix.plugdj.api.backend.model.PlaylistMediaInsertArrayModel;
import com.evnelix.plugdj.api.backend.model.PlaylistMediaUpdateArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJPlaylistActivate;
import com.evnelix.plugdj.api.model.PDJPlaylistMediaInsert;
import com.evnelix.plugdj.api.model.PDJPlaylistMediaUpdate;
import com.evnelix.plugdj.backend.endpoint.PlaylistEndpoint;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import xyz.pelvitro.dhttp.Response;
import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.exception.HTTPException;
import xyz.pelvitro.dhttp.helper.SuccessCallback;

public class PlaylistManager extends ManagerInitializer {

    private ArrayList<PDJPlaylist> playlists = new ArrayList<>();

    private PlaylistEndpoint endpoint = BackendApi.INSTANCE.getClient().create(PlaylistEndpoint.class);

    public PlaylistManager(PlugDJ plugDJ) {
        super(plugDJ);
    }

    @Override
    public void initialize(ExecutorService executor) throws IOException {
        // Guests get no playlists fetched, but the manager is still marked INITIALIZED.
        if (!getPlugDJ().getMe().isGuest()) {
            ArrayList<PDJPlaylist> playlists = fetchPlaylists();

            // The fetch runs before the clear. If it throws, the local list is left untouched and
            // the state is not set to INITIALIZED.
            getPlaylists().clear();
            getPlaylists().addAll(playlists);
            for (PDJPlaylist playlist : playlists) {
                if (playlist.isActive()) {
                    PlugDJ.logInfo("Loading active playlist.");
                    // The blocking fetchPlaylistMedia overload must not run on the main thread, so
                    // it goes to the executor. Only the first active playlist is loaded.
                    executor.execute(() -> fetchPlaylistMedia(playlist.getId()));
                    break;
                }
            }
        }
        setState(State.INITIALIZED);
    }

    @Override
    public Class<? extends ManagerInitializer>[] getDependencies() {
        // initialize reads getMe(), which is why UserManager is declared as a dependency.
        return new Class[]{UserManager.class};
    }

    /**
     * @return the locally held list of playlists
     */
    public ArrayList<PDJPlaylist> getPlaylists() {
        return playlists;
    }

    /**
     * Returns the first playlist with the given id, or null if none is held locally.
     */
    public PDJPlaylist findPlaylistById(int id) {
        for (PDJPlaylist pdjPlaylist : getPlaylists()) {
            if (pdjPlaylist.getId() == id) {
                return pdjPlaylist;
            }
        }
        return null;
    }

    /**
     * Fetches the playlists from the backend and returns it.
     * DOES NOT UPDATE the applications local copy! Use getPlaylists
     *
     * @return list of playlists
     */
    public ArrayList<PDJPlaylist> fetchPlaylists() throws IOException {
        ArrayList<PDJPlaylist> list;
        Response<PlaylistArrayModel> result = endpoint.listPlaylists().execute();
        PlaylistArrayModel rawPlaylists = result.getBody();
        // Copied into a new ArrayList because Arrays.asList is fixed-size and callers add to and
        // remove from this list.
        list = new ArrayList<>(Arrays.asList(rawPlaylists.data));
        return list;
    }

    /**
     * Fetches the media of a playlist from the backend asynchronously
     * and fills the media list of the local playlist with it.
     */
    public void fetchPlaylistMedia(int playlistId, Callback<PDJPlaylist> callback) {
        RestCall<MediaArrayModel> request = endpoint.listPlaylistMedia(playlistId);
        request.enqueue((SuccessCallback<MediaArrayModel>) (call, result, rawMedias) -> {
            ArrayList<PDJMedia> medias = new ArrayList<>(Arrays.asList(rawMedias.data));
            PlugDJ.runOnMainThread(() -> {
                PDJPlaylist playlist = findPlaylistById(playlistId);
                playlist.setCount(medias.size());
                playlist.getMediaList().clear();
                playlist.getMediaList().addAll(medias);
                if (callback != null) {
                    callback.call(playlist);
                }
            });
        }, getPlugDJ()::onError);
    }

    /**
     * Fetches the media of a playlist from the backend and updates the application state.
     * Must not be in the main thread as it waits for the response to arrive
     */
    public void fetchPlaylistMedia(int playlistId) {
        ArrayList<PDJMedia> medias;
        try {
            Response<MediaArrayModel> result = endpoint.listPlaylistMedia(playlistId).execute();
            MediaArrayModel mediaListModel = result.getBody();
            medias = new ArrayList<>(Arrays.asList(mediaListModel.data));
            PDJPlaylist playlist = findPlaylistById(playlistId);
            PlugDJ.runOnMainThread(() -> {
                playlist.getMediaList().clear();
                playlist.setCount(medias.size());
                playlist.getMediaList().addAll(medias);
            });
        } catch (IOException | HTTPException e) {
            // On failure the error is only logged and the local media list keeps its previous
            // contents.
            PlugDJ.logError(e);
        }
    }

    /**
     * For async fetch of medias.
     * The call only initiates this action and does not hold till data arrives.
     */
    public void loadPlaylistMedia(int playlistId) {
        // Passing null means no callback is invoked; only the event is published.
        loadPlaylistMedia(playlistId, null);
    }

    /**
     * Like {@link #loadPlaylistMedia(int)} this is meant to load information and fill the media list for the given playlist.
     * The initial call does not wait for the response to arrive.
     * Once the model information is available in the application a {@link PlaylistEvent} is published.
     */
    public void loadPlaylistMedia(int playlistId, Callback<PDJPlaylist> callback) {
        RestCall<MediaArrayModel> request = endpoint.listPlaylistMedia(playlistId);
        request.enqueue((SuccessCallback<MediaArrayModel>) (call, result, rawMedias) -> {
            PDJPlaylist playlist = findPlaylistById(playlistId);
            PlugDJ.runOnMainThread(() -> {
                playlist.getMediaList().clear();
                playlist.setCount(rawMedias.data.length);
                playlist.getMediaList().addAll(Arrays.asList(rawMedias.data));
                // The PlaylistEvent is published before the optional callback runs.
                getPlugDJ().getConnectionManager().publish(new PlaylistEvent(playlist));
                if (callback != null) {
                    callback.call(playlist);
                }
            });
        }, getPlugDJ()::onError);
    }

    /**
     * Returns the first playlist flagged active, or null if none is.
     */
    public PDJPlaylist getActivePlaylist() {
        for (PDJPlaylist playlist : getPlaylists()) {
            if (playlist.isActive()) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Meant to activate a playlist. Calling this method initiates the call, but does not block until the call is resolved.
     * The result is published as a {@link PlaylistPairEvent}
     *
     * @param playlistId the playlist that is supposed to be made active
     */
    public void activatePlaylist(int playlistId) {
        activatePlaylist(playlistId, null);
    }

    /**
     * Meant to activate a playlist. Calling this method initiates the call, but does not block until the call is resolved.
     * The result is returned via the {@code callback} and published as a {@link PlaylistPairEvent}
     *
     * @param playlistId the playlist that is supposed to be made active
     */
    public void activatePlaylist(int playlistId, Callback<PDJPlaylistActivate> callback) {
        RestCall<PlaylistActivateArrayModel> request = endpoint.activatePlaylist(playlistId);
        request.enqueue((SuccessCallback<PlaylistActivateArrayModel>) (call, result, rawPlaylistActivate) -> PlugDJ.runOnMainThread(() -> {
            PDJPlaylist[] playlistsChanged = new PDJPlaylist[2];
            // The first response entry carries both ids: the playlist now active and the one that
            // was active before. The local flags are flipped to match.
            playlistsChanged[0] = findPlaylistById(rawPlaylistActivate.data[0].getActivated());
            playlistsChanged[1] = findPlaylistById(rawPlaylistActivate.data[0].getDeactivated());
            playlistsChanged[0].setActive(true);
            if (playlistsChanged[1] != null) playlistsChanged[1].setActive(false);
            // The callback runs before the PlaylistPairEvent is published.
            if (callback != null) {
                callback.call(rawPlaylistActivate.data[0]);
            }
            getPlugDJ().getConnectionManager().publish(new PlaylistPairEvent(playlistsChanged[0], playlistsChanged[1]));
        }), getPlugDJ()::onError);
    }

    /**
     * Meant to shuffle a playlist. Calling this method initiates the call, but does not block until the call is resolved.
     * The result is published as a {@link MediaArrayEvent}
     */
    public void shufflePlaylist(int playlistId) {
        shufflePlaylist(playlistId, null);
    }

    /**
     * Meant to shuffle a playlist. Calling this method initiates the call, but does not block until the call is resolved.
     * The result is returned via the {@code callback} and published as a {@link MediaArrayEvent}
     */
    public void shufflePlaylist(int playlistId, Callback<PDJMedia[]> callback) {
        // The playlist is looked up when the call is made, not when the response arrives.
        PDJPlaylist playlist = findPlaylistById(playlistId);
        RestCall<MediaArrayModel> request = endpoint.shufflePlaylist(playlistId);
        // The local media list is replaced with the order the server returns.
        request.enqueue((SuccessCallback<MediaArrayModel>) (call, result, rawMedias) -> PlugDJ.runOnMainThread(() -> {
            playlist.getMediaList().clear();
            playlist.getMediaList().addAll(Arrays.asList(rawMedias.data));
            if (callback != null) {
                callback.call(rawMedias.data);
            }
            getPlugDJ().getConnectionManager().publish(new MediaArrayEvent(rawMedias.data));
        }), getPlugDJ()::onError);
    }

    public void createPlaylist(String name) {
        RestCall<PlaylistListModel> request = endpoint.createPlaylist(name);
        request.enqueue((SuccessCallback<PlaylistListModel>) (call, result, rawPlaylists) -> PlugDJ.runOnMainThread(() -> {
            // The server returns the created playlist as the first element of the response data.
            PDJPlaylist playlist = rawPlaylists.data[0];
            playlists.add(playlist);
            getPlugDJ().getConnectionManager().publish(new PlaylistCreateEvent(playlist));
        }), getPlugDJ()::onError);
    }

    /**
     * Deletes a playlist and directly changes the application state.
     * The request is done async.
     *
     * @param playlist The playlist to be deleted.
     */
    public void deletePlaylist(PDJPlaylist playlist) {
        // The playlist is removed and a new active one chosen before the request is sent, so local
        // state changes at once. If the request fails, the error goes to onError and
        // the removal stays in place.
        getPlaylists().remove(playlist);
        if (playlist.isActive()) {
            // the remaining playlist with the highest id becomes the active one
            int biggestId = 0;
            for (PDJPlaylist pdjPlaylist : getPlaylists()) {
                if (pdjPlaylist.getId() > biggestId) {
                    biggestId = pdjPlaylist.getId();
                }
            }
            if (biggestId != 0) {
                findPlaylistById(biggestId).setActive(true);
            }
        }
        RestCall<StringArrayModel> request = endpoint.deletePlaylist(playlist.getId());
        request.enqueue((SuccessCallback<StringArrayModel>) (call, result, rawDeleted) -> PlugDJ.runOnMainThread(() -> {
            getPlugDJ().getConnectionManager().publish(new PlaylistOnlyEvent(playlist));
        }), getPlugDJ()::onError);
    }

    public void renamePlaylist(PDJPlaylist playlist, String name) {
        // Captured before setName below, so the event still carries the previous name even though
        // the local name changes right after the request is queued.
        final String oldName = playlist.getName();
        RestCall<StringArrayModel> request = endpoint.renamePlaylist(playlist.getId(), name);
        request.enqueue((SuccessCallback<StringArrayModel>) (call, result, rawRenamed) -> PlugDJ.runOnMainThread(() -> {
            getPlugDJ().getConnectionManager().publish(new PlaylistStringsEvent(playlist, oldName, name));
        }), getPlugDJ()::onError);
        // Runs immediately after queuing, not when the response arrives.
        playlist.setName(name);
    }

    public void moveMedia(int playlistId, int mediaId, int newPosition) {
        // The endpoint takes an array of media ids, so the single id is wrapped. Only an event is
        // published; the local media list is not reordered here.
        RestCall<MediaArrayModel> request = endpoint.movePlaylistMedia(playlistId, newPosition, new int[]{mediaId});
        request.enqueue((SuccessCallback<MediaArrayModel>) (call, result, rawRenamed) -> PlugDJ.runOnMainThread(() -> {
            getPlugDJ().getConnectionManager().publish(new MediaMoveEvent(playlistId, newPosition, mediaId));
        }), getPlugDJ()::onError);
    }

    public void deleteMedia(int playlistId, int mediaId) {
        RestCall<MediaArrayModel> request = endpoint.deletePlaylistMedia(playlistId, new int[]{mediaId});
        request.enqueue((SuccessCallback<MediaArrayModel>) (call, result, rawMediaModel) -> PlugDJ.runOnMainThread(() -> {
            PDJPlaylist playlist = findPlaylistById(playlistId);
            playlist.getMediaList().remove(playlist.getMedia(mediaId));
            // The count is recomputed from the list after removal, so it stays equal to the list
            // size.
            playlist.setCount(playlist.getMediaList().size());
            getPlugDJ().getConnectionManager().publish(new IntArrayEvent(playlistId, mediaId));
        }), getPlugDJ()::onError);
    }

    public void updateMedia(int playlistId, int mediaId, String title, String author) {
        updateMedia(playlistId, mediaId, title, author, null);
    }

    public void updateMedia(int playlistId, int mediaId, String title, String author, Callback<PDJPlaylistMediaUpdate> callback) {
        RestCall<PlaylistMediaUpdateArrayModel> request = endpoint.updatePlaylistMedia(playlistId, mediaId, author, title);
        request.enqueue((SuccessCallback<PlaylistMediaUpdateArrayModel>) (call, result, rawUpdate) -> {
            PDJMedia media = findPlaylistById(playlistId).getMedia(mediaId);
            media.setAuthor(author);
            media.setTitle(title);
            PlugDJ.runOnMainThread(() -> {
                if (callback != null) {
                    callback.call(rawUpdate.data[0]);
                }
                getPlugDJ().getConnectionManager().publish(new PlaylistUpdateEvent(findPlaylistById(playlistId), rawUpdate.data[0]));
            });
        }, getPlugDJ()::onError);
    }

    public void addMedia(PDJPlaylist playlist, PDJMedia media) {
        addMedia(playlist, media, null);
    }

    public void addMedia(PDJPlaylist playlist, PDJMedia media, Callback<PDJPlaylistMediaInsert> callback) {
        RestCall<PlaylistMediaInsertArrayModel> request = endpoint.insertPlaylistMedia(playlist.getId(), media);
        request.enqueue((SuccessCallback<PlaylistMediaInsertArrayModel>) (call, result, rawInsert) -> {
            // The new media takes the id the server assigned. The whole media list is then
            // reloaded, so the local list matches the server instead of being appended to by hand.
            media.setId(rawInsert.data[0].getId());
            // loadPlaylistMedia publishes its PlaylistEvent and runs this callback on the main
            // thread. That event comes before the insert callback and the PlaylistMediaEvent.
            loadPlaylistMedia(playlist.getId(), (loadedPlaylist) -> {
                if (callback != null) {
                    callback.call(rawInsert.data[0]);
                }
                PlugDJ.runOnMainThread(() -> {
                    getPlugDJ().getConnectionManager().publish(new PlaylistMediaEvent(playlist, media));
                });
            });
        }, getPlugDJ()::onError);
    }
}
