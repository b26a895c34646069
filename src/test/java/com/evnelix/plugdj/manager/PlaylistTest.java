package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.api.appevents.IntArrayEvent;
import com.evnelix.plugdj.api.appevents.MediaArrayEvent;
import com.evnelix.plugdj.api.appevents.MediaMoveEvent;
import com.evnelix.plugdj.api.appevents.PlaylistCreateEvent;
import com.evnelix.plugdj.api.appevents.PlaylistMediaEvent;
import com.evnelix.plugdj.api.appevents.PlaylistOnlyEvent;
import com.evnelix.plugdj.api.appevents.PlaylistPairEvent;
import com.evnelix.plugdj.api.appevents.PlaylistStringsEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.api.model.PDJPlaylist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One playlist's life from the playlist screens: create, rename, activate, media, shuffle, delete. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static List<String> cids(PDJPlaylist list) {
        List<String> cids = new ArrayList<>();
        for (PDJMedia m : list.getMediaList()) cids.add(m.getCid());
        return cids;
    }

    /** What the server holds, as PlaylistFragment loads it. */
    private static List<String> served(PlaylistManager playlists, PDJPlaylist list) {
        BackendApi.INSTANCE.getClient().getCache().clear();
        AtomicReference<PDJPlaylist> loaded = new AtomicReference<>();
        playlists.fetchPlaylistMedia(list.getId(), loaded::set);
        return cids(await("media", loaded));
    }

    private static PDJPlaylist onServer(PlaylistManager playlists, int id) throws Exception {
        BackendApi.INSTANCE.getClient().getCache().clear();
        for (PDJPlaylist p : playlists.fetchPlaylists()) if (p.getId() == id) return p;
        return null;
    }

    @Test
    public void aPlaylistFromCreationToDeletion() throws Exception {
        Harness.signedIn("bob@example.com", "bob12345");
        PlaylistManager playlists = app().getSettingsManager();
        PDJPlaylist before = playlists.getActivePlaylist();
        Harness.Events events = Harness.Events.on(PlaylistCreateEvent.class, PlaylistStringsEvent.class,
                PlaylistPairEvent.class, PlaylistMediaEvent.class, MediaMoveEvent.class, IntArrayEvent.class,
                MediaArrayEvent.class, PlaylistOnlyEvent.class);

        playlists.createPlaylist("Road trip");
        events.first(PlaylistCreateEvent.class);
        PDJPlaylist list = playlists.getPlaylists().get(playlists.getPlaylists().size() - 1);
        assertEquals("Road trip", list.getName());

        playlists.renamePlaylist(list, "Night drive");
        events.first(PlaylistStringsEvent.class);
        assertEquals("Night drive", onServer(playlists, list.getId()).getName());

        playlists.activatePlaylist(list.getId());
        events.first(PlaylistPairEvent.class);
        assertTrue(list.isActive());
        assertFalse(before.isActive());

        String[] cids = {"aQ3kd92LmZx", "bX81Pq0uTr4", "c7Yh2LsQw0e"};
        for (String cid : cids) {
            events.seen.clear();
            playlists.addMedia(list, new PDJMedia("Song " + cid, PDJMediaType.YOUTUBE, 200, cid, "Artist", ""));
            events.first(PlaylistMediaEvent.class);
        }
        List<String> order = served(playlists, list);
        assertTrue(order.containsAll(List.of(cids)) && order.size() == 3);

        // Dragging the last song in front of the first.
        PDJMedia last = list.getMediaList().get(2);
        playlists.moveMedia(list.getId(), last.getId(), list.getMediaList().get(0).getId());
        events.first(MediaMoveEvent.class);
        assertEquals(List.of(order.get(2), order.get(0), order.get(1)), served(playlists, list));

        int gone = list.getMediaList().get(1).getId();
        playlists.deleteMedia(list.getId(), gone);
        events.first(IntArrayEvent.class);
        assertNull(list.getMedia(gone));
        assertEquals(cids(list), served(playlists, list));

        playlists.shufflePlaylist(list.getId());
        events.first(MediaArrayEvent.class);
        assertEquals(2, list.getMediaList().size());
        assertEquals(cids(list), served(playlists, list));

        playlists.deletePlaylist(list);
        events.first(PlaylistOnlyEvent.class);
        assertFalse(playlists.getPlaylists().contains(list));
        assertNull(onServer(playlists, list.getId()));
        // The one made active in its place is the same on both sides.
        assertTrue(onServer(playlists, playlists.getActivePlaylist().getId()).isActive());
    }
}
