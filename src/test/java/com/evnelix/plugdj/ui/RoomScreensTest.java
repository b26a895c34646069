/*
 * Drives the room screen under Robolectric as a logged-in member, while Peer objects act as other
 * users against the stub server. It covers the song and chat, a refused join, an empty booth,
 * votes, the right menu, room settings, the walkthrough, a shared link and the wait list. Each
 * test starts with a fresh AppHost, and every Peer made through peer goes into the shared peers
 * list so closePeers can close it afterwards. The static helpers enter, await, send and row are
 * reused by the tests, and server state that tests change (booth, mutes, capacity) is set back in
 * finally blocks where the test uses them.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChat;
import com.evnelix.plugdj.api.translation.PDJCommunitySection;
import com.evnelix.plugdj.ui.fragments.community.CommunityMetaFragment;
import com.evnelix.plugdj.ui.fragments.community.CommunitySettingsFragment;
import com.evnelix.plugdj.ui.views.VoteButton;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A member in a room, from the room screen, against stubs/server; other users are peers of the server. */
@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {

    /**
     * Translated strings of the room screen, read once when the class loads, so tests wait for the
     * same text the app shows.
     */
    static final PDJCommunitySection COMMUNITY = PlugDJApplication.getTranslation().getCommunity();
    /**
     * Some tests replace this with a new AppHost mid-way, so end acts on whichever host was
     * assigned last.
     */
    AppHost host;
    /**
     * Filled only by peer, so every peer a test makes is closed after it.
     */
    final List<Peer> peers = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    @After
    public void closePeers() {
        // JUnit 4 gives no order between this and end; both run after each test.
        for (Peer p : peers) p.close();
    }

    Peer peer(String email, String password) throws Exception {
        Peer p = new Peer(email, password);
        // The peer is registered before it is returned, so it is closed even when a later step of
        // the test fails.
        peers.add(p);
        return p;
    }

    /** Lays the screen out, as the system does before a frame, so lists bind their rows. */
    static void layout(Activity a) {
        // Measuring with EXACTLY specs fixes the window at 1080 by 1920, and layout then places
        // the decor in that same box; measure must come first.
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    static View withText(View v, String text) {
        // The match is on the exact full text, so a view whose text merely contains the string
        // does not count; await relies on a null result when nothing matches.
        return BackgroundTest.find(v, c -> c instanceof TextView && ((TextView) c).getText().toString().equals(text));
    }

    /** The row of the list (by id) that shows the text. */
    static View row(View v, int list) {
        while (((View) v.getParent()).getId() != list) v = (View) v.getParent();
        return v;
    }

    static View await(AppHost host, Activity a, String text) {
        // An id of 0 searches the whole window.
        return await(host, a, 0, text);
    }

    /** Waits for the text in the view of the given id (0: the whole screen). */
    static View await(AppHost host, Activity a, int in, String text) {
        // Each poll lays the screen out again, because rows bound since the last poll only show up
        // after a layout; the label names the awaited text.
        host.until("\"" + text + "\" on screen", () -> {
            layout(a);
            return withText(in == 0 ? a.getWindow().getDecorView() : a.findViewById(in), text) != null;
        });
        // Searches once more after the wait so the caller gets the matching view itself, not just
        // the fact that it exists.
        return withText(in == 0 ? a.getWindow().getDecorView() : a.findViewById(in), text);
    }

    /** Logs in and opens the room from the dashboard's list of communities. */
    static CommunityActivity enter(AppHost host, String email, String password, String name) {
        DashboardActivity dashboard = StartScreensTest.login(host, email, password);
        // Finds the community's row by its visible name and clicks the whole row, not just the
        // text view.
        row(await(host, dashboard, R.id.communities, name), R.id.communities).performClick();
        // Returns the room activity once it has started.
        CommunityActivity room = host.until(CommunityActivity.class);
        // A non-null room state means the join answer has been applied.
        host.until("joined " + name, () -> room.getPlugDJ().getRoomManager().getRoomState() != null);
        // the socket's auth is sent as it connects; give the backend a moment to take it before others talk
        host.until("socket connected", () -> room.getPlugDJ().getWebSocket().getState() == com.evnelix.plugdj.api.websocket.WebSocketClient.State.CONNECTED);
        // The clock starts when the socket reads CONNECTED; the wait below passes once more than
        // 500 ms have gone by, for example connected at t and true from t+501.
        long connected = System.currentTimeMillis();
        host.until("auth taken", () -> System.currentTimeMillis() - connected > 500);
        // Ends on the room name being drawn, so callers start from a laid-out room.
        await(host, room, name);
        return room;
    }

    static void send(AppHost host, Activity room, String text) {
        EditText input = room.findViewById(R.id.messageEditTextView);
        input.setText(text);
        // Sending through IME_ACTION_SEND takes the same path as the keyboard's send key, and the
        // step then lets the resulting work run.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.step();
    }

    static MaterialDialog dialog(AppHost host, String text) {
        return AccountScreensTest.dialogWith(host, text);
    }

    @Test
    public void openARoomFromTheDashboardShowsSongAndChat() throws Exception {
        Peer bob = peer("bob@example.com", "bob12345").join("the-lounge");
        // A currentDJ of 0 is taken as an empty booth, so bob takes it only then and a song is
        // always playing before alice enters.
        if (bob.state().getAsJsonObject("booth").get("currentDJ").getAsInt() == 0) bob.call("POST", "_/booth", null);
        // The current play's media comes from bob's view of the room and supplies the expected
        // song line.
        JsonObject media = bob.state().getAsJsonObject("playback").getAsJsonObject("media");

        CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
        // The song is shown as author, " - ", title, so media with author A and title B gives "A -
        // B".
        await(host, room, media.get("author").getAsString() + " - " + media.get("title").getAsString());
        await(host, room, "Evening all");
        // Clears the booth so later tests find the lounge as they expect.
        bob.call("DELETE", "_/booth", null);
    }

    @Test
    public void aFullRoomShowsTheJoinFailedDialogAndLeadsBackToTheDashboard() throws Exception {
        // the server refuses a full room with 403 "roomCapacity"; its rooms are only reached from here
        java.lang.reflect.Field backendField = stubserver.Server.class.getDeclaredField("backend");
        backendField.setAccessible(true);
        // TestBackend.start() yields the stubserver.Server whose backend field is read; the rooms
        // map is then reached the same way.
        Object backend = backendField.get(com.evnelix.plugdj.TestBackend.start());
        java.lang.reflect.Field roomsField = backend.getClass().getDeclaredField("rooms");
        roomsField.setAccessible(true);
        Object openMic = ((java.util.Map<?, ?>) roomsField.get(backend)).get("open-mic");
        java.lang.reflect.Field capacity = openMic.getClass().getDeclaredField("capacity");
        capacity.setAccessible(true);
        // A capacity of 0 makes open-mic full for any joiner.
        capacity.setInt(openMic, 0);
        try {
            DashboardActivity dashboard = StartScreensTest.login(host, "dave@example.com", "dave1234");
            row(await(host, dashboard, R.id.communities, "Open Mic"), R.id.communities).performClick();
            CommunityActivity room = host.until(CommunityActivity.class);
            // The failure dialog's negative button leads out of the room.
            dialog(host, "Something went wrong!").getActionButton(DialogAction.NEGATIVE).performClick();
            // Passes only when the room is finishing and a dashboard activity exists again.
            host.until("back on the dashboard", () -> room.isFinishing() && host.find(DashboardActivity.class) != null);
        } finally {
            // Capacity goes back to 5000 in finally, so later tests can join Open Mic even when
            // this one fails.
            capacity.setInt(openMic, 5000);
        }
    }

    @Test
    public void aRoomWithNobodyPlayingShowsAnEmptyBooth() throws Exception {
        CommunityActivity room = enter(host, "carol@example.com", "carol123", "Retro Arcade");
        await(host, room, COMMUNITY.NOBODY_IS_PLAYING);
        // the right menu is drawn to its end: nothing to vote on, the wait list open to join
        host.until("right menu drawn", () -> room.findViewById(R.id.snooze_btn).getVisibility() == View.GONE
                && COMMUNITY.RIGHT_MENU_CLICK_TO_DJ_BUTTON.equals(((TextView) room.findViewById(R.id.waitlist_btn).findViewById(R.id.title_tv)).getText().toString()));

        // the socket drops and bob starts playing meanwhile: the room's service refreshes the room once it is back
        BackgroundTest.services();
        Peer bob = peer("bob@example.com", "bob12345").join("retro-arcade");
        try {
            // The socket is dropped before bob takes the booth, so the change happens while the
            // app is disconnected.
            CommonScreensTest.dropSocket(room.getPlugDJ().getWebSocket());
            bob.call("POST", "_/booth", null);
            JsonObject media = bob.state().getAsJsonObject("playback").getAsJsonObject("media");
            // The song line appears only if the room is refreshed after the reconnect.
            await(host, room, media.get("author").getAsString() + " - " + media.get("title").getAsString());
        } finally {
            bob.call("DELETE", "_/booth", null);
            BackgroundTest.service.destroy();
            BackgroundTest.service = null;
        }
    }

    @Test
    public void chatLineWithQuoteAndBackslashReachesAnotherClient() throws Exception {
        Peer bob = peer("bob@example.com", "bob12345").join("the-lounge");
        CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
        // The line holds a double quote and a backslash, which must survive encoding both ways;
        // the nanoTime suffix keeps it unique, so copies from earlier runs cannot match.
        String line = "say \"hi\" to C:\\music " + System.nanoTime();
        send(host, room, line);
        // Counts how often bob's frames carried this exact line; one is enough.
        host.until("bob hears the line", () -> bob.heard(line) > 0);
        await(host, room, line);
        // an empty line is not sent
        int frames = chats(bob);
        send(host, room, "");
        // Gives any frame 300 ms of real time to arrive before the count is taken again.
        Thread.sleep(300);
        host.step();
        assertEquals(frames, chats(bob));
    }

    @Test
    public void incomingLineWithEmojiAndAMentionInAFollowUpLine() throws Exception {
        Peer bob = peer("bob@example.com", "bob12345").join("the-lounge");
        CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
        // The escape is a surrogate pair forming one character above U+FFFF, so both halves must
        // reach the screen intact.
        String first = "back in a sec \uD83C\uDFB6 " + System.nanoTime();
        bob.chat(first);
        await(host, room, first);
        bob.chat("@alice your turn next");
        // Waits inside the chat list only, then takes the row that holds the mention.
        View mention = row(await(host, room, R.id.chatrecyclerview, "@alice your turn next"), R.id.chatrecyclerview);
        // A background on the mention image is the visible mark of the mention.
        assertNotNull(mention.findViewById(R.id.mentionIV).getBackground());
        // Finds the history entry holding the newest message id and checks that its first message
        // is marked as mentioned.
        assertTrue(room.getPlugDJ().getChatHistoryManager().findByCid(lastCid(room)).getFirstChatMessage().isMentioned());
    }

    /** The chat frames the peer has received (other room events may come at any time). */
    private static int chats(Peer p) {
        // Holds the list's lock while streaming, so the count sees a consistent list against any
        // writer that locks the same object.
        synchronized (p.frames) {
            // A frame counts as chat when its raw text contains the pair a:chat; the long count is
            // narrowed to int.
            return (int) p.frames.stream().filter(f -> f.contains("\"a\":\"chat\"")).count();
        }
    }

    private static String lastCid(CommunityActivity room) {
        List<PDJChat> chats = room.getPlugDJ().getChatHistoryManager().getChats();
        // The newest history entry must be a boxed user message, or the cast fails; an empty
        // history fails on index -1.
        PDJBoxedUserChatMessages box = (PDJBoxedUserChatMessages) chats.get(chats.size() - 1);
        // Returns the id of the last message in that box, which is the line sent or received most
        // recently.
        return box.getChatMessages().get(box.getChatMessages().size() - 1).getCid();
    }

    @Test
    public void aMutedUsersOwnLineIsShownAtItsTime() throws Exception {
        Peer alice = peer("alice@example.com", "alice123").join("the-lounge");
        CommunityActivity room = enter(host, "bob@example.com", "bob12345", "The Lounge");
        // alice mutes user id 2, the user this test later waits to see muted; the finally block
        // lifts the mute by the same id.
        alice.call("POST", "_/mutes", "{\"userID\":2,\"reason\":1,\"duration\":\"s\"}");
        try {
            // Waits until the app's room manager itself counts user 2 as muted, so the send below
            // happens under the mute.
            host.until("muted", () -> room.getPlugDJ().getRoomManager().isMuted(room.getPlugDJ().getRoomManager().getRoomState().getUser(2)));
            String line = "can anyone hear me " + System.nanoTime();
            send(host, room, line);
            await(host, room, line);
            // The time stamped on the sender's own copy of the line, read from the chat history.
            String time = room.getPlugDJ().getChatHistoryManager().findByCid(lastCid(room)).getFirstChatMessage().getTime();
            SimpleDateFormat format = new SimpleDateFormat(PlugDJ.timeFormat);
            long now = System.currentTimeMillis();
            // Either the current minute or the one before is accepted, lowercased, because the
            // stamp may fall just before a minute boundary: a line stamped at 10:59:59.9 and
            // checked at 11:00:00.1 shows 10:59, which matches now minus 60000 ms.
            assertTrue(time, time.equals(format.format(new Date(now)).toLowerCase()) || time.equals(format.format(new Date(now - 60000)).toLowerCase()));
            // The muted line reached alice zero times.
            assertEquals(0, alice.heard(line));
        } finally {
            alice.call("DELETE", "_/mutes/2", null);
        }
    }

    @Test
    public void wootAndMehChangeTheCountsAndGrabOpensItsScreen() throws Exception {
        Peer bob = somethingPlaying();
        try {
            CommunityActivity room = enter(host, "dave@example.com", "dave1234", "The Lounge");
            VoteButton woot = room.findViewById(R.id.woot_btn), meh = room.findViewById(R.id.meh_btn);
            // The click repeats on every poll until the count reads 1, so a click made before the
            // button is ready is simply tried again.
            host.until("woot counted", () -> {
                woot.findViewById(R.id.clickable).performClick();
                return "1".equals(((TextView) woot.findViewById(R.id.count_tv)).getText().toString());
            });
            // The server stores the vote under key 4 (the voting user), with 1 for a woot.
            assertEquals(1, bob.state().getAsJsonObject("votes").get("4").getAsInt());
            meh.findViewById(R.id.clickable).performClick();
            // A meh replaces the woot: the meh count becomes 1 and the woot count drops to 0; the
            // server then holds -1.
            host.until("meh counted", () -> "1".equals(((TextView) meh.findViewById(R.id.count_tv)).getText().toString())
                    && "0".equals(((TextView) woot.findViewById(R.id.count_tv)).getText().toString()));
            assertEquals(-1, bob.state().getAsJsonObject("votes").get("4").getAsInt());
            room.findViewById(R.id.grab_btn).findViewById(R.id.clickable).performClick();
            // The grab button opens GrabActivity.
            host.until(GrabActivity.class);
        } finally {
            bob.call("DELETE", "_/booth", null);
        }
    }

    /** Ensures something plays in the lounge: bob takes the booth when it is empty. */
    Peer somethingPlaying() throws Exception {
        Peer bob = peer("bob@example.com", "bob12345").join("the-lounge");
        if (bob.state().getAsJsonObject("booth").get("currentDJ").getAsInt() == 0) bob.call("POST", "_/booth", null);
        return bob;
    }

    @Test
    public void streamSnoozeAndRefreshFromTheRightMenu() throws Exception {
        Peer bob = somethingPlaying();
        try {
            CommunityActivity room = enter(host, "dave@example.com", "dave1234", "The Lounge");
            View stream = room.findViewById(R.id.stream_btn), snooze = room.findViewById(R.id.snooze_btn), refresh = room.findViewById(R.id.ref_btn);
            // The player view sits in the PLAYER_FRAGMENT child of the COMMUNITY_FRAGMENT.
            View player = room.getSupportFragmentManager().findFragmentByTag("COMMUNITY_FRAGMENT").getChildFragmentManager()
                    .findFragmentByTag("PLAYER_FRAGMENT").getView();
            host.until("snooze and refresh on entry", () -> snooze.getVisibility() == View.VISIBLE && refresh.getVisibility() == View.VISIBLE);
            // the first tap hides the stream
            stream.performClick();
            host.step();
            assertEquals(View.GONE, player.getVisibility());
            // Hiding the stream hides refresh along with the player.
            assertEquals(View.GONE, refresh.getVisibility());
            stream.performClick();
            host.step();
            // A second tap brings the player back.
            assertEquals(View.VISIBLE, player.getVisibility());
            // a snooze leaves refresh to undo it
            snooze.performClick();
            host.step();
            assertEquals(View.GONE, snooze.getVisibility());
            assertEquals(View.VISIBLE, refresh.getVisibility());
            refresh.performClick();
            host.step();
            // Refresh clears the snooze flag in the view state and shows the snooze button again.
            assertEquals(View.VISIBLE, snooze.getVisibility());
            assertFalse(room.getPlugDJ().getViewState().snoozed);
        } finally {
            bob.call("DELETE", "_/booth", null);
        }
    }

    @Test
    public void roomSettingsFromTheInfoSheet() throws Exception {
        // The peer is not joined here; lockedAndCycle joins it on each call to read the booth from
        // the server's side.
        Peer alice = peer("alice@example.com", "alice123");
        CommunityActivity room = enter(host, "alice@example.com", "alice123", "Deep Waters");
        // Tapping the toolbar opens the CommunityMetaFragment sheet.
        room.findViewById(R.id.toolbar).performClick();
        host.until("info sheet", () -> meta(room) != null && meta(room).getView() != null);
        CommunityMetaFragment sheet = meta(room);
        // name, description and welcome from the information tab
        View info = sheet.getChildFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The nanoTime stamp makes each edited text new, so the wait for the shown text cannot
        // pass on text left by an earlier run.
        String stamp = " " + System.nanoTime();
        edit(host, info, R.id.edit_community_desc_bt, R.id.community_desc_tv, "Slow, deep tracks." + stamp);
        edit(host, info, R.id.edit_welcome_msg_bt, R.id.community_welcome_tv, "Dive in." + stamp);
        edit(host, info, R.id.edit_community_name_bt, R.id.community_name_tv, "Deeper Waters");
        // Renames back right away, so the room keeps the name that enter and later tests look for.
        edit(host, info, R.id.edit_community_name_bt, R.id.community_name_tv, "Deep Waters");

        ((android.support.design.widget.TabLayout) sheet.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        host.until("settings tab", () -> sheet.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof CommunitySettingsFragment);
        View settings = sheet.getChildFragmentManager().findFragmentById(R.id.content_frame).getView();
        // lock the wait list (lock and clear), then open it again. "Lock only" cancels the dialog, whose listener
        // sets the switch back to open in a post; a lock event handled before that post leaves it open (first commit).
        withText(settings.findViewById(R.id.waitlist_switch), "Wait list locked").performClick();
        dialog(host, PlugDJApplication.getTranslation().getCommunitySettings().WAITLIST_LOCK_DIALOG_TITLE)
                .getActionButton(DialogAction.POSITIVE).performClick();
        com.evnelix.plugdj.ui.views.PDJSwitch lock = settings.findViewById(R.id.waitlist_switch);
        // Passes only when the server's booth, the app's room state and the switch all agree after
        // the lock.
        host.until("locked", () -> lockedAndCycle(alice)[0] && room.getPlugDJ().getRoomManager().getRoomState().getBooth().isLocked() && !lock.isChecked());
        withText(settings.findViewById(R.id.waitlist_switch), "Wait list open").performClick();
        host.until("open", () -> !lockedAndCycle(alice)[0]);
        // cycle off and on
        boolean cycle = lockedAndCycle(alice)[1];
        withText(settings.findViewById(R.id.cycle_switch), cycle ? "DJ cycle off" : "DJ cycle on").performClick();
        host.until("cycle switched", () -> lockedAndCycle(alice)[1] != cycle);
        withText(settings.findViewById(R.id.cycle_switch), cycle ? "DJ cycle on" : "DJ cycle off").performClick();
        host.until("cycle back", () -> lockedAndCycle(alice)[1] == cycle);
        // minimum chat level
        android.widget.Spinner level = settings.findViewById(R.id.chat_level_spinner);
        // Index 2 gives minimum chat level 3 and index 1 gives level 2, as the waits check.
        level.setSelection(2);
        host.until("chat level 3", () -> {
            // Lays out on each poll, since a spinner reports its new selection when it is laid
            // out.
            layout(room);
            return room.getPlugDJ().getRoomManager().getRoomState().getMeta().getMinChatLevel() == 3;
        });
        level.setSelection(1);
        host.until("chat level 2", () -> room.getPlugDJ().getRoomManager().getRoomState().getMeta().getMinChatLevel() == 2);
    }

    /** Edits one of the room's texts from its button on the information tab. */
    static void edit(AppHost host, View info, int button, int shown, String text) {
        info.findViewById(button).performClick();
        // The dialog returned by AppHost.dialog() is taken to be the one the button just opened.
        MaterialDialog edit = (MaterialDialog) AppHost.dialog();
        edit.getInputEditText().setText(text);
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The shown text must equal the typed text exactly.
        host.until("\"" + text + "\" shown", () -> ((TextView) info.findViewById(shown)).getText().toString().equals(text));
    }

    static CommunityMetaFragment meta(CommunityActivity room) {
        for (android.support.v4.app.Fragment f : room.getSupportFragmentManager().getFragments()) {
            // Returns the first CommunityMetaFragment in the activity's manager, or null when the
            // sheet is not open.
            if (f instanceof CommunityMetaFragment) return (CommunityMetaFragment) f;
        }
        return null;
    }

    private static boolean[] lockedAndCycle(Peer p) {
        try {
            // Joins again on every call, so state() reflects the booth as it is now.
            p.join("deep-waters");
            JsonObject booth = p.state().getAsJsonObject("booth");
            // Element 0 is isLocked and element 1 is shouldCycle.
            return new boolean[]{booth.get("isLocked").getAsBoolean(), booth.get("shouldCycle").getAsBoolean()};
        } catch (Exception e) {
            // Wraps checked exceptions so the method can be called from lambdas passed to
            // host.until.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theWalkthroughRunsOverTheToolbarOnce() {
        CommunityActivity room = enter(host, "dave@example.com", "dave1234", "Open Mic");
        // Each of the four toolbar views in turn must be highlighted by an overlay and then tapped
        // through it.
        for (View target : new View[]{room.getOptionButton(), room.getLogoButton(), room.getOptionButton2(), room.getTitleView()}) {
            host.until("tap target shown", () -> {
                // Advances the main looper 200 ms on each poll, so the overlay's delayed work can
                // run.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                layout(room);
                return tapTarget(room.getWindow().getDecorView()) != null;
            });
            layout(room);
            // the overlay reads its target's place on each layout pass
            room.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            // Two more seconds let the overlay finish settling before the tap.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            View overlay = tapTarget(room.getWindow().getDecorView());
            // The tap goes to the target's center on screen: a 100 by 50 view at (20, 30) gives
            // (70, 55).
            float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
            // A down and then an up at the same point, 10 ms apart, make one tap on the overlay.
            overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
            host.until("target passed", () -> {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                // Passes when the overlay found is no longer the tapped one, meaning either none
                // or the next.
                return tapTarget(room.getWindow().getDecorView()) != overlay;
            });
        }
        // The walkthrough records in the walkthrough preferences that community-main has been
        // shown.
        assertTrue(room.getSharedPreferences("walkthrough", 0).getBoolean("community-main", false));
    }

    static View tapTarget(View v) {
        // Only overlays still attached to the window count.
        return BackgroundTest.find(v, c -> c instanceof com.getkeepsafe.taptargetview.TapTargetView && c.isAttachedToWindow());
    }

    @Test
    public void aRoomsSharedLinkHandedToTheAppOpensTheRoom() throws Exception {
        CommunityActivity room = enter(host, "carol@example.com", "carol123", "Retro Arcade");
        room.findViewById(R.id.share_btn).performClick();
        // Waits until the host has recorded an intent leaving the app.
        host.until("share sheet", () -> !host.external.isEmpty());
        // The share intent is wrapped as EXTRA_INTENT inside the last external intent, as a
        // chooser does.
        android.content.Intent share = host.external.get(host.external.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // Takes the first http or https URL in the shared text.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://\\S+").matcher(share.getStringExtra(android.content.Intent.EXTRA_TEXT));
        assertTrue(m.find());
        // the short link resolves to the room's own link, which the system hands to the app
        String link = android.net.Uri.parse(m.group()).getQueryParameter("link");

        // A new host stands for the app being started from the link.
        host = AppHost.fresh();
        host.start(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), InitActivity.class));
        // The link, opened through InitActivity, must lead to a room.
        CommunityActivity opened = host.until(CommunityActivity.class);
        host.until("joined by the link", () -> opened.getPlugDJ().getRoomManager().getRoomState() != null
                && "retro-arcade".equals(opened.getPlugDJ().getRoomManager().getRoomState().getMeta().getSlug()));
        await(host, opened, "Retro Arcade");
    }

    static boolean inBooth(CommunityActivity room, int id) {
        com.evnelix.plugdj.api.model.PDJRoomState s = room.getPlugDJ().getRoomManager().getRoomState();
        // Counts as in the booth when the user is the current DJ or waits in the list.
        return s.getBooth().getCurrentDJ() == id || s.getBooth().isOnWaitList(id);
    }

    @Test
    public void theWaitListFromItsButtonTheTurnAndASelfSkip() throws Exception {
        // without a playlist, joining is refused
        Peer dave = peer("dave@example.com", "dave1234");
        // Deletes every playlist dave has, so the join below has no playlist.
        for (com.google.gson.JsonElement p : dave.call("GET", "_/playlists", null)) {
            dave.call("DELETE", "_/playlists/" + p.getAsJsonObject().get("id").getAsInt(), null);
        }
        CommunityActivity room = enter(host, "dave@example.com", "dave1234", "Open Mic");
        room.findViewById(R.id.waitlist_btn).findViewById(R.id.clickable).performClick();
        // The refusal shows as a dialog carrying the no-playlist text.
        dialog(host, COMMUNITY.RIGHT_MENU_DIALOG_JOIN_NO_PLAYLIST_TEXT);

        // dave logs out; alice logs in
        com.evnelix.plugdj.PlugDJInstance.putAccountValue(room, "cookie", null);
        com.evnelix.plugdj.PlugDJInstance.putAccountFlag(room, "loggedIn", false);
        host = AppHost.fresh();
        // alice is user id 1, the id inBooth is asked about below.
        CommunityActivity alice = enter(host, "alice@example.com", "alice123", "Open Mic");
        View waitlist = alice.findViewById(R.id.waitlist_btn).findViewById(R.id.clickable);
        try {
            waitlist.performClick();
            // the empty booth gives her the turn: her song plays
            await(host, alice, "alice is playing");
            // The history id of the current play; a new id marks the next play.
            String play = alice.getPlugDJ().getRoomManager().getRoomState().getPlayback().getHistoryID();
            View skip = alice.findViewById(R.id.skip_btn);
            host.until("self-skip offered", () -> skip.getVisibility() == View.VISIBLE);
            skip.performClick();
            host.until("next play", () -> !play.equals(alice.getPlugDJ().getRoomManager().getRoomState().getPlayback().getHistoryID()));
            // After the skip she may be out of the booth; if so she joins again, so the leave step
            // has something to leave.
            if (!inBooth(alice, 1)) {
                waitlist.performClick();
                host.until("in the booth again", () -> inBooth(alice, 1));
            }
            // leaving asks first
            waitlist.performClick();
            // Leaving takes effect only once the dialog is confirmed.
            dialog(host, COMMUNITY.RIGHT_MENU_DIALOG_LEAVE_WAITLIST_TEXT).getActionButton(DialogAction.POSITIVE).performClick();
            host.until("left the booth", () -> !inBooth(alice, 1));
        } finally {
            Peer me = peer("alice@example.com", "alice123").join("open-mic");
            JsonObject booth = me.state().getAsJsonObject("booth");
            // Cleanup removes user 1 only when the server still shows them as DJ or in the
            // waitingDJs list.
            if (booth.get("currentDJ").getAsInt() == 1 || booth.getAsJsonArray("waitingDJs").contains(new com.google.gson.JsonPrimitive(1))) {
                me.call("DELETE", "_/booth", null);
            }
        }
    }
}
