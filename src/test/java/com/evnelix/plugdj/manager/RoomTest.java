/*
 * Drives a signed-in user through a room using Harness. It covers joining and leaving, sending
 * chat, the DJ rotation with a short playlist, filtering and grouping of chat injected as socket
 * frames, and refusals after a room ban or a booth ban. Each test calls Harness.signedIn, which
 * resets state, logs in, runs init and waits for the socket, then Harness.join to enter a room by
 * slug. Results are read from RoomManager state, the chat history and recorded app events, always
 * while pumping the main looper.
 */
package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.await;
import static com.evnelix.plugdj.manager.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.ErrorEvent;
import com.evnelix.plugdj.api.appevents.PlaylistCreateEvent;
import com.evnelix.plugdj.api.appevents.PlaylistMediaEvent;
import com.evnelix.plugdj.api.backend.model.TextArrayModel;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChat;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.model.PDJUserChatMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.NotFoundException;

/** A member in a room: search and join, chat, votes, the wait list and the DJ rotation. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    /**
     * Flattens the chat history into its message texts, in order. Only PDJBoxedUserChatMessages
     * entries contribute; each box adds all of its grouped messages.
     */
    static List<String> chatTexts() {
        List<String> texts = new ArrayList<>();
        for (PDJChat chat : app().getChatHistoryManager().getChats()) {
            if (chat instanceof PDJBoxedUserChatMessages) {
                for (PDJUserChatMessage m : ((PDJBoxedUserChatMessages) chat).getChatMessages()) texts.add(m.getMessage());
            }
        }
        return texts;
    }

    @Test
    public void searchJoinShowsTheRoomStateAndLeaveReturnsToTheDashboard() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        Harness.join("the-lounge");

        // The expected room: its name, users 2 and 3 present, user 3 as the current DJ, a playback
        // with a history ID, user 2 among the staff, and a known line in the chat log.
        PDJRoomState state = app().getRoomManager().getRoomState();
        assertEquals("The Lounge", state.getMeta().getName());
        assertNotNull(state.getUser(2));
        assertNotNull(state.getUser(3));
        assertEquals(3, state.getBooth().getCurrentDJ());
        assertNotNull(state.getPlayback().getHistoryID());
        assertNotNull(state.getStaffUser(2));
        assertTrue(chatTexts().contains("Evening all"));

        // The local room state is cleared at once, but the server learns of the leave later, hence
        // the polling below.
        app().getRoomManager().leaveRoom(null);
        assertNull(app().getRoomManager().getRoomState());
        // The server refuses the room state once the leave has reached it.
        waitFor("left on the server", () -> {
            AtomicReference<Object> answer = new AtomicReference<>();
            app().getRoomManager().fetchRoomState(answer::set, answer::set);
            return await("state", answer) instanceof ForbiddenException;
        });
    }

    @Test
    public void chatSentOverTheSocketReachesTheChatLog() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        Harness.join("the-lounge");

        // The app's own chat frame, as its extension API sends it.
        String text = "Tea & cake <now> \u00e9";
        app().getExtensionManager().getApi().sendChat(text);

        waitFor("chat in the log", () -> chatTexts().contains(text));
    }

    @Test
    public void theRotationAdvancesWhenTheMediaRunsOut() throws Exception {
        Harness.signedIn("dave@example.com", "dave1234");
        // Registered before the playlist calls so that none of their events is missed.
        Harness.Events events = Harness.Events.on(PlaylistCreateEvent.class, PlaylistMediaEvent.class);
        PlaylistManager playlists = app().getSettingsManager();
        playlists.createPlaylist("Short ones");
        events.first(PlaylistCreateEvent.class);
        // The new playlist is taken to be the last one in the list.
        PDJPlaylist list = playlists.getPlaylists().get(playlists.getPlaylists().size() - 1);
        playlists.addMedia(list, new PDJMedia("Drift", PDJMediaType.YOUTUBE, 1, "h1PzR6tXa3c", "Low Orbit", ""));
        events.first(PlaylistMediaEvent.class);
        // Cleared so that the next first() waits for the second addMedia instead of returning the
        // first one's event.
        events.seen.clear();
        playlists.addMedia(list, new PDJMedia("Morning Fog", PDJMediaType.YOUTUBE, 1, "j3MdF7uHy1o", "Cedar & Smoke", ""));
        events.first(PlaylistMediaEvent.class);
        playlists.activatePlaylist(list.getId());
        waitFor("active", list::isActive);

        Harness.join("open-mic");
        List<PDJPlayback> plays = Collections.synchronizedList(new ArrayList<>());
        // Records the playback data of each dispatched AdvanceEvent, skipping calls with a null
        // handler.
        app().getSessionManager().register((pdj, e, s, playback) -> {
            if (e != null) plays.add((PDJPlayback) playback);
        }, AdvanceEvent.class);
        // Joins the wait list with null callbacks; the result is watched only through the
        // advances.
        app().getRoomManager().joinWaitList(null, null);

        waitFor("two plays", () -> plays.size() >= 2);
        // Two advances with different history IDs and different media cids, while user 4 remains
        // DJ, show the rotation moving from the first track to the second.
        assertEquals(4, app().getRoomManager().getRoomState().getBooth().getCurrentDJ());
        assertNotEquals(plays.get(0).getHistoryID(), plays.get(1).getHistoryID());
        assertNotEquals(plays.get(0).getMedia().getCid(), plays.get(1).getMedia().getCid());
        app().getRoomManager().leaveRoom(null);
        // The finished play is on the DJ's profile.
        assertTrue(app().getPlaybackManager().getProfile(4).getHistory().stream()
                .anyMatch(h -> h.getId().toString().equals(plays.get(0).getHistoryID())));
    }

    /**
     * Builds a socket frame: a one-element array holding a chat action for the room slug. The
     * payload holds cid, message, sub 0, uid and un. The values are inserted verbatim, so they
     * must not contain quotes.
     */
    private static String chatFrame(String slug, int uid, String name, String cid, String text) {
        return "[{\"a\":\"chat\",\"s\":\"" + slug + "\",\"p\":{\"cid\":\"" + cid + "\",\"message\":\"" + text
                + "\",\"sub\":0,\"uid\":" + uid + ",\"un\":\"" + name + "\"}}]";
    }

    @Test
    public void chatFromIgnoredUsersOrOtherRoomsIsDroppedAndOneSendersLinesShareABox() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        Harness.join("the-lounge");
        ChatMessageManager ignores = app().getChatManager();
        // User 2 is ignored; the wait ensures the ignore has taken effect before the frames
        // arrive.
        ignores.ignoreUser(app().getRoomManager().getRoomState().getUser(2));
        waitFor("ignored", () -> ignores.isIgnored(2));

        // Four frames: one from the ignored user, one tagged with another room's slug, and two
        // consecutive lines from user 3. Only the last two should appear in the log.
        app().getWebSocket().injectFakeMessage(chatFrame("the-lounge", 2, "bob", "2-1", "from bob"));
        app().getWebSocket().injectFakeMessage(chatFrame("retro-arcade", 3, "carol", "3-1", "elsewhere"));
        app().getWebSocket().injectFakeMessage(chatFrame("the-lounge", 3, "carol", "3-2", "first"));
        app().getWebSocket().injectFakeMessage(chatFrame("the-lounge", 3, "carol", "3-3", "second"));

        waitFor("carol's lines", () -> chatTexts().contains("second"));
        assertFalse(chatTexts().contains("from bob"));
        assertFalse(chatTexts().contains("elsewhere"));
        // Consecutive lines from one sender share a box: the box found by the first cid also
        // contains the second cid.
        assertTrue(app().getChatHistoryManager().findByCid("3-2").containCID("3-3"));
        // a mention of the user is coloured, also after a lone "@" earlier in the line
        app().getWebSocket().injectFakeMessage(chatFrame("the-lounge", 3, "carol", "3-4", "mail me@ home @alice hi"));
        waitFor("the mention", () -> chatTexts().stream().anyMatch(t -> t.contains("home")));
        assertTrue(chatTexts().toString(), chatTexts().stream().anyMatch(t -> t.contains(">@alice</font> hi")));
        // The ignore is lifted at the end, and the test waits until it takes effect.
        ignores.unignoreUser(2);
        waitFor("unignored", () -> !ignores.isIgnored(2));
    }

    @Test
    public void joiningARoomThatBansYouOrIsGoneReportsAnError() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        // The first account bans user 3 from the room for PDJBanDuration.HOUR; any exception
        // reaching the callback fails the test.
        Harness.join("deep-waters");
        AtomicReference<Object> banned = new AtomicReference<>();
        app().getRoomManager().banUser(PDJRoomUser.create(app().getPlaybackManager().getProfile(3).getUser()),
                PDJBanReason.SPAMMING_OR_TROLLING, PDJBanDuration.HOUR, banned::set, banned::set);
        assertFalse(await("ban", banned) instanceof Exception);

        // A second account signs in, and fresh resets the previous instance first. Its join
        // failure arrives as an ErrorEvent rather than through a callback.
        Harness.signedIn("carol@example.com", "carol123");
        Harness.Events events = Harness.Events.on(ErrorEvent.class);
        app().getRoomManager().join(new PDJRoom("Deep Waters", "deep-waters", 3));
        Exception refused = events.first(ErrorEvent.class).getError();
        assertTrue(refused instanceof ForbiddenException);
        JsonObject body = JsonParser.parseString(((ForbiddenException) refused).getResponse().getBody()).getAsJsonObject();
        // CommunityActivity's ban dialog reads the status and the minutes left.
        assertEquals("ban", body.get("status").getAsString());
        // "e" in the first data item is 60, the minutes left on the hour-long ban.
        assertEquals(60, body.getAsJsonArray("data").get(0).getAsJsonObject().get("e").getAsInt());

        events.seen.clear();
        // An unknown slug yields NotFoundException and leaves no room state behind.
        app().getRoomManager().join(new PDJRoom("Gone", "gone-room", 99));
        assertTrue(events.first(ErrorEvent.class).getError() instanceof NotFoundException);
        assertNull(app().getRoomManager().getRoomState());
    }

    @Test
    public void aBoothBannedMemberIsRefusedTheWaitListWithTheBanText() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        Harness.join("deep-waters");
        AtomicReference<Object> banned = new AtomicReference<>();
        // The first account bans user 4 from the booth for PDJBoothBanDuration.SHORT before that
        // user signs in.
        app().getRoomManager().banFromBooth(PDJRoomUser.create(app().getPlaybackManager().getProfile(4).getUser()),
                PDJBanReason.SPAMMING_OR_TROLLING, PDJBoothBanDuration.SHORT, banned::set, banned::set);
        assertFalse(await("booth ban", banned) instanceof Exception);

        Harness.signedIn("dave@example.com", "dave1234");
        Harness.join("deep-waters");
        AtomicReference<Object> refused = new AtomicReference<>();
        // The refusal reaches the error callback as a ForbiddenException, and the first text in
        // its body is "waitlistBan".
        app().getRoomManager().joinWaitList(refused::set, refused::set);

        // RightMenuFragment shows its booth-ban dialog when the first text is "waitlistBan".
        ForbiddenException e = (ForbiddenException) await("refused", refused);
        assertEquals("waitlistBan", PlugDJ.gson.fromJson(e.getResponse().getBody(), TextArrayModel.class).data[0]);
    }
}
