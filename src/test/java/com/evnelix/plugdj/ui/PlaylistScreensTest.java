/*
 * Robolectric tests that drive the app's playlist, music-search and grab screens through an
 * AppHost, then check both what the screens show and what the server holds. Each test logs in (or
 * enters as a guest), opens a screen, acts on it with simulated taps, typing or touch drags, and
 * polls until the app and the server agree. The polling helpers advance the main looper's virtual
 * clock on every check, so that posted UI work, layout passes and frames run between checks.
 * Server state is read either through the app's PlaylistManager after its backend client's cache
 * is cleared, or through a separate signed-in session, so the app's own copy cannot answer for the
 * server.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.MediaArrayEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.other.SoundCloudSearch;
import com.evnelix.plugdj.api.other.YouTubeApi;
import com.evnelix.plugdj.api.translation.PDJPlaylistSection;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.manager.Harness;
import com.evnelix.plugdj.manager.PlaylistManager;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.fragments.search.SoundCloudSearchFragment;
import com.evnelix.plugdj.ui.fragments.search.YoutubeSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** My Playlists, a playlist's songs, music search with preview and adding, and grabbing in a room, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * Harness for one test: built fresh before it and ended after it, so no screens or sessions
     * carry over between tests.
     */
    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    /** Runs the host with the main looper's clock moving, so that layout passes and frames run. */
    void until(String what, BooleanSupplier done) {
        // How long polling lasts is left to host.until; each check first moves the main looper 20
        // ms, so work the app posted to the main thread runs before the condition is read.
        host.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    /**
     * Waits real wall-clock time while the looper keeps advancing. For example, settle(100) keeps
     * polling until 100 ms have passed, idling the looper 20 ms per poll, which lets background
     * answers arrive and their UI updates run.
     */
    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        until("time", () -> System.currentTimeMillis() > end);
    }

    Activity screen(Class<? extends Activity> type) {
        // Starts the activity by explicit intent and returns once the host reports a running
        // instance of that type.
        host.start(new Intent(RuntimeEnvironment.getApplication(), type));
        return host.until(type);
    }

    static Fragment child(Activity screen, String tag) {
        // The outer tag is fixed, so the screen must be a PlugDJBaseActivity that holds the
        // music-search fragment; the tag argument only selects that fragment's child. If the
        // search fragment is absent, the next line throws a NullPointerException.
        Fragment search = ((PlugDJBaseActivity) screen).getSupportFragmentManager().findFragmentByTag("SEARCH_MUSIC_FRAGMENT");
        return search.getChildFragmentManager().findFragmentByTag(tag);
    }

    static void search(Activity screen, String query) {
        AutoCompleteTextView input = screen.findViewById(R.id.search_et);
        input.setText(query);
        // Fires the keyboard's search action after setting the text, so the query starts as it
        // does when the search key is pressed, not on each keystroke.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Scrolls the results to their end, where the load-more row asks for the next page. */
    void scrollToEnd(Fragment results) {
        RecyclerView list = results.getView().findViewById(R.id.search_rv);
        // the fragment hands its adapter to the list in a post to the main thread
        until("results listed", () -> list.getAdapter() != null);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Gives the list a layout pass, so the last row is bound and the load-more row can ask for
        // the next page.
        settle(100);
    }

    static List<String> cids(List<PDJMedia> media) {
        // Keeps the ids in list order; the tests put them into a HashSet, where a set size equal
        // to the list size shows that no item repeated.
        List<String> out = new ArrayList<>();
        for (PDJMedia m : media) out.add(m.getCid());
        return out;
    }

    static PlaylistManager playlists() {
        return PlugDJInstance.getCurrent().getSettingsManager();
    }

    /** The user's playlists as the server holds them now. */
    static List<PDJPlaylist> served() throws Exception {
        // Without this, the client's cache could answer with a list from before the screen's last
        // change.
        BackendApi.INSTANCE.getClient().getCache().clear();
        return playlists().fetchPlaylists();
    }

    static PDJPlaylist served(String name) throws Exception {
        // Returns the first playlist with that exact name, or null when none exists; the tests use
        // null to prove a deletion.
        for (PDJPlaylist p : served()) if (p.getName().equals(name)) return p;
        return null;
    }

    /** A playlist's songs (author - title) as the server holds them now, read by the user on another device. */
    static List<String> songs(int playlistId) {
        List<String> out = new ArrayList<>();
        try {
            // A second session as the same account reads the server directly, unaffected by the
            // app's cached copy. Each song becomes "author - title", the form that tests compare
            // and split on " - ".
            for (com.google.gson.JsonElement m : new Harness.OtherDevice("dave@example.com", "dave1234")
                    .call("GET", "_/playlists/" + playlistId + "/media", null)) {
                out.add(m.getAsJsonObject().get("author").getAsString() + " - " + m.getAsJsonObject().get("title").getAsString());
            }
        } catch (Exception e) {
            // Wrapping turns any failure into an unchecked AssertionError, so callers and polling
            // lambdas need no throws clause.
            throw new AssertionError(e);
        }
        return out;
    }

    /** A tap where the view shows: it reaches whatever view lies on top there. */
    void tap(View v) {
        settle(50);
        // A view with no size has not been laid out or is hidden; failing here stops a tap from
        // landing on whatever lies at its corner.
        assertTrue(v + " has no size", v.getWidth() > 0 && v.getHeight() > 0);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a view at (100, 200) that is 80 by 40 is tapped at (140,
        // 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        // Down at 0 ms and up at 10 ms go to the root, so normal hit-testing picks the receiver; a
        // view covering the target gets the tap instead.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handler and any work it posts run before the caller looks at the result.
        settle(50);
    }

    /** The row of a list whose text view shows the given text. */
    View row(RecyclerView list, int textId, String text) {
        // Only rows currently attached to the list are searched, so a row scrolled out of view
        // never matches and the wait goes on.
        until("row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(textId);
                if (t != null && text.equals(t.getText().toString())) return true;
            }
            return false;
        });
        // Second scan picks the first matching row; null comes back only if that row left the list
        // between the two scans.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens a song's menu with its more button and picks the item with the given text. */
    void menu(RecyclerView songs, String title, String item) {
        // Each poll first looks in every window for a list that shows the item (the opened popup
        // menu) and clicks it. If none shows yet, it clicks the song's more button and reports
        // false, so a later poll finds the menu; a slow menu is clicked for again on each poll.
        until("menu item " + item, () -> {
            for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                ListView list = find(root, ListView.class);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (AvatarScreensTest.shows(list.getChildAt(i), item)) {
                        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                        return true;
                    }
                }
            }
            row(songs, R.id.title_tv, title).findViewById(R.id.more_btn).findViewById(R.id.clickable).performClick();
            return false;
        });
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Casts whatever view BackgroundTest.find picks with an isInstance test, so callers
        // receive the requested type.
        return type.cast(BackgroundTest.find(v, type::isInstance));
    }

    MaterialDialog dialog() {
        // Waits until the host's current dialog is a MaterialDialog, since dialogs open after the
        // tap's handler has run.
        until("dialog", () -> AppHost.dialog() instanceof MaterialDialog);
        return (MaterialDialog) AppHost.dialog();
    }

    /** A new playlist of the signed-in user with the given songs, made through the app. */
    PDJPlaylist playlistWith(String name, PDJMedia... media) {
        // Creation is asynchronous: the app's playlist list is polled until the name appears.
        playlists().createPlaylist(name);
        until("playlist " + name, () -> playlists().getPlaylists().stream().anyMatch(p -> p.getName().equals(name)));
        // Takes the first playlist with that name; unique names keep earlier runs' playlists from
        // matching.
        PDJPlaylist list = playlists().getPlaylists().stream().filter(p -> p.getName().equals(name)).findFirst().get();
        for (PDJMedia m : media) {
            // A one-element array lets the callback lambda set the flag that the poll below reads.
            boolean[] added = {false};
            // (the app's copy reloads after each insert; its 10-s cache would answer the old list)
            BackendApi.INSTANCE.getClient().getCache().clear();
            // Songs are added one at a time, each waiting for its callback, so the server stores
            // them in the order given.
            playlists().addMedia(list, m, r -> added[0] = true);
            until("song added", () -> added[0]);
        }
        // Re-read by id, so the returned playlist reflects the songs just added.
        return playlists().findPlaylistById(list.getId());
    }

    static String unique(String name) {
        // The suffix is nanoTime modulo 100000, so it ranges from 0 to 99999; "Songs" might become
        // "Songs 4821".
        return name + " " + System.nanoTime() % 100000;
    }

    @Test
    public void youTubeSearchWithSuggestionsAndItsNextPage() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        AutoCompleteTextView input = screen.findViewById(R.id.search_et);
        input.setText("live");
        // Typing alone, with no search action, fills the suggestion adapter.
        until("suggestions", () -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
        assertEquals("live set 1", input.getAdapter().getItem(0));

        search(screen, "live set");
        // The adapter is checked as well as the fragment, because the fragment exists before its
        // first page arrives.
        until("first page", () -> child(screen, YoutubeSearchFragment.TAG) != null
                && ((YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG)).getAdapter() != null);
        YoutubeSearchFragment results = (YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG);
        assertEquals(30, results.getMediaList().size());
        scrollToEnd(results);
        // Reaching the end of 30 results asks for the next page, which brings the count to 31.
        until("next page", () -> results.getMediaList().size() == 31);
        // A second scroll and a half-second wait give a wrongly requested further page time to
        // show in the checks below.
        scrollToEnd(results);
        settle(500);
        // the last page asks for no further one
        assertEquals(31, new HashSet<>(cids(results.getMediaList())).size());
        assertEquals(31, results.getMediaList().size());
    }

    @Test
    public void youTubeSearchWithoutHitsShowsItsTextAndStops() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        search(screen, "zzqx nothing");
        // The message names the query, so this also proves which search finished.
        until("no-results text", () -> host.texts().contains("Nothing found for zzqx nothing"));
        settle(300);
        YoutubeSearchFragment results = (YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG);
        // No adapter and a hidden progress bar show that loading stopped after the empty answer.
        assertNull(results.getAdapter());
        assertEquals(View.GONE, results.progressBar.getVisibility());
    }

    @Test
    public void soundCloudSearchAndItsLastPageWithoutRepeat() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        // Switches the results to SoundCloud before searching.
        screen.findViewById(R.id.sc_btn).performClick();
        search(screen, "demo");
        until("first page", () -> child(screen, SoundCloudSearchFragment.TAG) != null
                && ((SoundCloudSearchFragment) child(screen, SoundCloudSearchFragment.TAG)).getAdapter() != null);
        SoundCloudSearchFragment results = (SoundCloudSearchFragment) child(screen, SoundCloudSearchFragment.TAG);
        assertEquals(30, results.getMediaList().size());
        // The next page starts at offset 30, right after the 30 tracks already shown.
        assertTrue(results.getMediaResult().getNextHref().contains("offset=30"));
        scrollToEnd(results);
        // the last page carries no next_href: its track is shown, and nothing more (not page 1 again) is asked
        until("last page shown", () -> results.getMediaList().size() == 31);
        settle(500);
        assertNull(results.getMediaResult().getNextHref());
        assertEquals(31, new HashSet<>(cids(results.getMediaList())).size());
    }

    @Test
    public void myPlaylistsCreateActivateRenameAndDelete() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        MyPlaylistsActivity screen = (MyPlaylistsActivity) screen(MyPlaylistsActivity.class);
        String first = unique("Road trip"), second = unique("Night drive");
        // Both playlists go through the same create dialog, one after the other.
        for (String name : new String[]{first, second}) {
            tap(screen.getOptionButton());
            MaterialDialog create = dialog();
            // Clearing the field and letting the dialog react sets the state for the empty-name
            // check.
            create.getInputEditText().setText("");
            settle(50);
            // an empty name is refused
            assertFalse(create.getActionButton(DialogAction.POSITIVE).isEnabled());
            create.getInputEditText().setText(name);
            settle(50);
            create.getActionButton(DialogAction.POSITIVE).performClick();
            // Waits until the new name shows on screen; the server is checked once both exist.
            until("created " + name, () -> host.texts().contains(name));
        }
        assertTrue(served(first) != null && served(second) != null);

        RecyclerView list = screen.findViewById(R.id.playlists);
        // Activates the second playlist from its own row's button.
        tap(row(list, R.id.playlist_name_tv, second).findViewById(R.id.playlist_activate_btn));
        until("activated", () -> playlists().getActivePlaylist() != null && second.equals(playlists().getActivePlaylist().getName()));
        assertTrue(served(second).isActive());

        // the active one is renamed and deleted: another becomes active, the same in the app and on the server
        TextView header = screen.findViewById(R.id.active_playlist_name_tv);
        // (the header follows once the list is refreshed; the activation answer may come after that)
        tap(header.isShown() && second.equals(header.getText().toString()) ? screen.findViewById(R.id.active_playlist_clickable)
                : row(list, R.id.playlist_name_tv, second).findViewById(R.id.clickable));
        // Either tap opens the chosen playlist's screen, which offers rename and delete.
        PlaylistActivity playlist = host.until(PlaylistActivity.class);
        String renamed = unique("Sunday");
        tap(playlist.findViewById(R.id.rename_btn));
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText(renamed);
        settle(50);
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // served() throws a checked exception, so the poll wraps any failure as an AssertionError.
        until("renamed on the server", () -> {
            try {
                return served(renamed) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        tap(playlist.findViewById(R.id.delete_btn));
        // Confirms the delete dialog; deleting returns to My Playlists.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        until("back on my playlists", () -> host.current() == screen);
        until("deleted", () -> !host.texts().contains(renamed));
        assertNull(served(renamed));
        // get() fails the test when the server names no active playlist after the active one was
        // deleted.
        PDJPlaylist active = served().stream().filter(PDJPlaylist::isActive).findFirst().get();
        // The app's active playlist must be the one the server picked.
        assertEquals(active.getId(), playlists().getActivePlaylist().getId());
        until("new active in the header", () -> host.texts().contains(active.getName()));
    }

    @Test
    public void playlistSongsMoveEditDeleteAndShuffle() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        // Three songs, added through the app in this order, give a known starting order.
        PDJPlaylist list = playlistWith(unique("Songs"),
                new PDJMedia("Quiet Harbour", com.evnelix.plugdj.api.model.PDJMediaType.YOUTUBE, 214, "aQ3kd92LmZx", "Northern Pines", ""),
                new PDJMedia("Lanterns", com.evnelix.plugdj.api.model.PDJMediaType.YOUTUBE, 187, "bX81Pq0uTr4", "Northern Pines", ""),
                new PDJMedia("Neon Rain", com.evnelix.plugdj.api.model.PDJMediaType.YOUTUBE, 243, "c7Yh2LsQw0e", "The Static Hours", ""));
        List<String> order = songs(list.getId());
        assertEquals(3, order.size());
        // The playlist screen is opened directly with the playlist's id as an extra.
        PlaylistActivity screen = (PlaylistActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra("playlistId", list.getId()));
        RecyclerView songs = screen.findViewById(R.id.songs);

        // edit mode: the last song dragged by its handle onto the first
        tap(screen.getOptionButton());
        settle(600); // the buttons slide away
        // Titles come from the server's "author - title" strings; top is the first row laid out.
        View last = row(songs, R.id.title_tv, order.get(2).split(" - ")[1]), top = songs.getChildAt(0);
        // The drag starts on more_btn of the last row.
        View handle = last.findViewById(R.id.more_btn);
        int[] h = new int[2], r = new int[2];
        handle.getLocationInWindow(h);
        songs.getLocationInWindow(r);
        // Coordinates relative to the list, since the events are dispatched to the list and not
        // the root.
        float x = h[0] - r[0] + handle.getWidth() / 2f, y = h[1] - r[1] + handle.getHeight() / 2f;
        // Shifts y by the distance between the two rows' tops, so the drag ends on the same spot
        // of the top row: rows 220 px apart with y = 330 give to = 110.
        float to = y - (last.getTop() - top.getTop());
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move halfway, then one to the target, gives the list a gradual drag instead of a
        // single jump.
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, (y + to) / 2, 0));
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, to, 0));
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, to, 0));
        // The last song moves to the top; the other two keep their relative order.
        List<String> moved = List.of(order.get(2), order.get(0), order.get(1));
        until("moved on the server", () -> songs(list.getId()).equals(moved));
        // Leaves edit mode; the settle lets the buttons slide back before menus are used.
        tap(screen.getOptionButton());
        settle(600);

        // edit the first song's title and author from its menu
        PDJPlaylistSection strings = com.evnelix.plugdj.PlugDJApplication.getTranslation().getPlaylist();
        // The menu item is matched by the app's translated text, not a fixed string.
        menu(songs, moved.get(0).split(" - ")[1], strings.ITEM_MENU_RENAME);
        MaterialDialog edit = dialog();
        ((EditText) edit.getCustomView().findViewById(R.id.artist_et)).setText("Static Hours");
        ((EditText) edit.getCustomView().findViewById(R.id.title_et)).setText("Neon Rain (Edit)");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // After the edit, the first song on the server shows the new author and title.
        until("edited on the server", () -> songs(list.getId()).get(0).equals("Static Hours - Neon Rain (Edit)"));
        until("edited on screen", () -> host.texts().contains("Neon Rain (Edit)"));

        // delete the second song from its menu
        menu(songs, moved.get(1).split(" - ")[1], strings.ITEM_MENU_DELETE);
        // Confirms the delete dialog for the chosen song.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        until("deleted on the server", () -> songs(list.getId()).size() == 2);
        // Both the server and the list on screen must be down to two songs.
        until("deleted on screen", () -> songs.getChildCount() == 2);
        assertFalse(songs(list.getId()).contains(moved.get(1)));

        List<AppEvent> shuffled = new ArrayList<>();
        // Every MediaArrayEvent is recorded; the first one marks the shuffle's answer.
        PlugDJInstance.getCurrent().getConnectionManager().register((pdj, e, data) -> shuffled.add(e), MediaArrayEvent.class);
        tap(screen.findViewById(R.id.shuffle_btn));
        until("shuffled on the server", () -> !shuffled.isEmpty());
        // The server's order after the shuffle is the order the screen must show.
        List<String> left = songs(list.getId());
        until("shuffled list shown as served", () -> {
            List<String> shown = new ArrayList<>();
            // The playlist object returned by playlistWith is compared as "author - title", the
            // same form the server read gives.
            for (Object m : list.getMediaList()) shown.add(((PDJMedia) m).getAuthor() + " - " + ((PDJMedia) m).getTitle());
            return shown.equals(left) && songs.getChildCount() == 2;
        });
    }

    @Test
    public void previewAFoundTrackAndAddItToAChosenPlaylist() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        String name = unique("Found");
        // An empty playlist serves as the target for the found track.
        playlistWith(name);
        Activity screen = screen(SearchMusicActivity.class);
        search(screen, "drift");
        until("result", () -> child(screen, YoutubeSearchFragment.TAG) != null
                && ((YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG)).getAdapter() != null);
        RecyclerView results = child(screen, YoutubeSearchFragment.TAG).getView().findViewById(R.id.search_rv);
        View found = row(results, R.id.title_tv, "Drift");

        // Tapping the row opens the preview screen.
        tap(found.findViewById(R.id.clickable));
        host.until(PreviewActivity.class);
        // Waits for the preview's player text, which names the video and shows it as playing.
        until("player", () -> host.texts().contains("YouTube video h1PzR6tXa3c (playing)"));
        // Back from the preview must return to the same search screen.
        host.current().onBackPressed();
        until("back to the search", () -> host.current() == screen);

        // The row's more button opens the screen for choosing a playlist.
        tap(found.findViewById(R.id.more_btn));
        AddSongActivity add = host.until(AddSongActivity.class);
        // Choosing a playlist adds the track and closes that screen.
        tap(row(add.findViewById(R.id.playlists_rv), R.id.name_tv, name).findViewById(R.id.clickable));
        until("back to the search", () -> host.current() == screen);
        until("added on the server", () -> {
            try {
                // Any exception here, including a null playlist, becomes an AssertionError and
                // ends the wait at once.
                return songs(served(name).getId()).contains("Low Orbit - Drift");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void grabThePlayingSongIntoAChosenPlaylist() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        String name = unique("Grabbed");
        playlistWith(name);
        // Opens the room through the activity's companion helper, as the app does.
        CommunityActivity.Companion.openRoom(RuntimeEnvironment.getApplication(), new PDJRoom("The Lounge", "the-lounge", 1));
        CommunityActivity room = host.until(CommunityActivity.class);
        RoomManager rooms = PlugDJInstance.getCurrent().getRoomManager();
        // Grabbing needs a song playing, so the wait covers both the join and a media in the
        // playback.
        until("joined", () -> rooms.getState() == RoomManager.State.JOINED && rooms.getRoomState().getPlayback().getMedia() != null);
        PDJMedia playing = rooms.getRoomState().getPlayback().getMedia();

        View grabButton = room.findViewById(R.id.grab_btn).findViewById(R.id.clickable);
        // Clicks again on every poll until the grab screen appears, since the button may not
        // respond at first.
        until("grab screen", () -> {
            if (host.find(GrabActivity.class) != null) return true;
            grabButton.performClick();
            return false;
        });
        GrabActivity grab = host.find(GrabActivity.class);
        // Picking a playlist grabs the song into it and returns to the room.
        tap(row(grab.findViewById(R.id.playlists_rv), R.id.name_tv, name).findViewById(R.id.clickable));
        until("back in the room", () -> host.current() == room);
        until("grabbed on the server", () -> {
            try {
                // The grabbed song is matched on the server by its "author - title".
                return songs(served(name).getId()).contains(playing.getAuthor() + " - " + playing.getTitle());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aGuestIsAskedToSignInInsteadOfGrabbing() {
        // Enters as a guest, without an account.
        AccountScreensTest.guest(host);
        CommunityActivity.Companion.openRoom(RuntimeEnvironment.getApplication(), new PDJRoom("The Lounge", "the-lounge", 1));
        CommunityActivity room = host.until(CommunityActivity.class);
        RoomManager rooms = PlugDJInstance.getCurrent().getRoomManager();
        until("joined", () -> rooms.getState() == RoomManager.State.JOINED);
        View grabButton = room.findViewById(R.id.grab_btn).findViewById(R.id.clickable);
        // The expected text comes from the app's translation, so it matches whatever language the
        // app uses.
        String ask = com.evnelix.plugdj.PlugDJApplication.getTranslation().getCommunity().RIGHT_MENU_DIALOG_GRAB_GUEST_TEXT;
        // Clicks grab on every poll until the sign-in prompt shows.
        until("sign-in dialog", () -> {
            if (host.texts().contains(ask)) return true;
            grabButton.performClick();
            return false;
        });
        // A guest never reaches the grab screen.
        assertNull(host.find(GrabActivity.class));
    }

    @Test
    public void searchAnswersSplitArtistFromTitleAndGiveLengthsInSeconds() {
        // Calls the search APIs directly, without any screen.
        YouTubeApi.SearchResult youTube = YouTubeApi.init().search("live set 1");
        PDJMedia video = youTube.getMediaList().stream().filter(m -> m.getCid().equals("lsKcBEKan01")).findFirst().get();
        assertEquals("Open Air Radio", video.getAuthor());
        assertEquals("Live Set 1", video.getTitle());
        assertEquals(268, video.getDuration()); // PT4M28S
        // A search without hits gives null, not an empty result.
        assertNull(YouTubeApi.init().search("zzqx nothing"));

        SoundCloudSearch.SearchResult soundCloud = SoundCloudSearch.search("demo");
        PDJMedia track = soundCloud.getMedia().stream().filter(m -> m.getCid().equals("100301")).findFirst().get();
        assertEquals("Tape Echo", track.getAuthor());
        assertEquals("Demo 1", track.getTitle());
        // The track length of 131000 ms comes out as 131 seconds.
        assertEquals(131, track.getDuration()); // 131000 ms
        // an answer without next_href, such as one short page, keeps its tracks and links to nothing more
        SoundCloudSearch.SearchResult shortPage = SoundCloudSearch.search("demo 1");
        assertFalse(shortPage.getMedia().isEmpty());
        assertNull(shortPage.getNextHref());
    }
}
