/*
 * Drives the room's moderation screens under Robolectric, mostly as alice, and checks each outcome
 * against the backend through Peer REST calls on a second session of the same or another account.
 * Each test starts from AppHost.fresh() and ends with host.end(). The static helpers open the user
 * menu from a name in the chat, wait for a child DialogFragment sheet or a tab of the lists panel,
 * and lay dialogs out at a fixed size so their views can be found and clicked. Results are polled
 * with host.until, and finally blocks remove any leftover ban, mute, staff entry or booth spot so
 * later tests meet the same server state.
 */
package com.evnelix.plugdj.ui;

import static com.evnelix.plugdj.ui.RoomScreensTest.COMMUNITY;
import static com.evnelix.plugdj.ui.RoomScreensTest.await;
import static com.evnelix.plugdj.ui.RoomScreensTest.enter;
import static com.evnelix.plugdj.ui.RoomScreensTest.row;
import static com.evnelix.plugdj.ui.RoomScreensTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host of the lounge moderates from the user menu, the sheets and the lists panel, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreensTest {

    /**
     * Replaced before each test and ended after it; helpers take it to poll conditions and to step
     * the app between actions.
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

    /**
     * Measures the dialog's decor view at exactly 1080 wide and at most 1920 tall, then lays it
     * out at the height it measured. This makes the views inside it, such as RecyclerView rows,
     * exist with sizes before they are searched by text or clicked.
     */
    static void layout(Dialog d) {
        View decor = d.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
    }

    /** Opens the user menu from the user's name in the chat and picks an item. */
    static void userMenu(AppHost host, CommunityActivity room, String line, String item) {
        // Waits for the chat line, climbs to its row in the chat list and clicks the name view in
        // that row, which opens the user menu.
        row(await(host, room, R.id.chatrecyclerview, line), R.id.chatrecyclerview).findViewById(R.id.un_tv).performClick();
        // Retried until the current dialog is a MaterialDialog whose laid-out decor shows the
        // item's text; before that the menu may not be open yet.
        host.until("user menu item " + item, () -> {
            Dialog d = AppHost.dialog();
            if (!(d instanceof MaterialDialog)) return false;
            // the menu shows a few rows at a time: the item's row is scrolled into view
            ((MaterialDialog) d).getRecyclerView().scrollToPosition(((MaterialDialog) d).getItems().indexOf(item));
            layout(d);
            return withText(d.getWindow().getDecorView(), item) != null;
        });
        // The found view is the item's text, so the loop climbs to the RecyclerView's direct
        // child, the whole row, and clicks that.
        Dialog menu = AppHost.dialog();
        View choice = withText(menu.getWindow().getDecorView(), item);
        while (!(choice.getParent() instanceof android.support.v7.widget.RecyclerView)) choice = (View) choice.getParent();
        choice.performClick();
        // One step lets the menu's choice run before the caller waits for its result.
        host.step();
    }

    /**
     * Sheets are children of the fragment tagged COMMUNITY_FRAGMENT, so they are looked up in its
     * child fragment manager; if that fragment is absent, the chained call throws
     * NullPointerException.
     */
    static Fragment child(CommunityActivity room, String tag) {
        return room.getSupportFragmentManager().findFragmentByTag("COMMUNITY_FRAGMENT").getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the first object in the array whose "id" equals id, or null when none does or the
     * array is empty.
     */
    static JsonObject listed(JsonElement list, int id) {
        for (JsonElement e : list.getAsJsonArray()) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void banWithAReasonAndADurationThenLiftItFromTheBanList() throws Exception {
        // A peer session for alice is opened and joined to the lounge, separate from the app's own
        // login below.
        Peer alice = new Peer("alice@example.com", "alice123").join("the-lounge");
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            // The ban is later looked up by id 2 and lifted from the row named bob, so this line's
            // sender is expected to be that user.
            userMenu(host, room, "Evening all", COMMUNITY.USERMENU_DIALOG_BAN_ITEM);
            host.until("ban sheet", () -> child(room, "COMMUNITY_BAN_FRAGMENT") != null && ((android.support.v4.app.DialogFragment) child(room, "COMMUNITY_BAN_FRAGMENT")).getDialog() != null);
            Dialog sheet = ((android.support.v4.app.DialogFragment) child(room, "COMMUNITY_BAN_FRAGMENT")).getDialog();
            // Laid out before the switch is looked up by its text.
            layout(sheet);
            ((SwitchCompat) withText(sheet.getWindow().getDecorView(), "Playing offensive videos/songs")).setChecked(true);
            android.widget.Spinner duration = sheet.findViewById(R.id.ban_duration_spinner);
            // The test expects position 1 of this spinner to be stored as duration "d".
            duration.setSelection(1);
            // Laid out and stepped again so the spinner's new selection is applied before the
            // option button submits the sheet.
            layout(sheet);
            host.step();
            sheet.findViewById(R.id.option).performClick();
            // Polls the server's ban list until id 2 is on it; the call's checked exception is
            // rethrown as AssertionError inside the condition.
            host.until("bob banned", () -> {
                try {
                    return listed(alice.call("GET", "_/bans", null), 2) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            JsonObject ban = listed(alice.call("GET", "_/bans", null), 2);
            // The test expects reason 3 for the checked switch above.
            assertEquals(3, ban.get("reason").getAsInt());
            assertEquals("d", ban.get("duration").getAsString());

            // lift it from the lists panel's ban tab
            room.getOptionButton2().performClick();
            // The panel's fragment can exist before its view; both must be present before the tabs
            // are read.
            host.until("lists panel", () -> room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS") != null
                    && room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS").getView() != null);
            Fragment lists = room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS");
            ((TabLayout) lists.getView().findViewById(R.id.tabs)).getTabAt(3).select();
            // Waits for bob in the panel, then clicks his row in list_rv, which must open the
            // unban confirmation.
            row(await(host, room, R.id.right_menu_frame, "bob"), R.id.list_rv).performClick();
            AccountScreensTest.dialogWith(host, PlugDJApplication.getTranslation().getBanList().UNBAN_DIALOG_TITLE)
                    .getActionButton(DialogAction.POSITIVE).performClick();
            host.until("bob unbanned", () -> {
                try {
                    return listed(alice.call("GET", "_/bans", null), 2) == null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            // Runs even when the test fails: lifts a ban on id 2 that is still there, rejoins
            // alice's peer to the lounge and closes its socket.
            if (listed(alice.call("GET", "_/bans", null), 2) != null) alice.call("DELETE", "_/bans/2", null);
            alice.join("the-lounge");
            alice.close();
        }
    }

    /**
     * Clicks the panel button only when the lists fragment is absent, so a second call in one test
     * reuses the open panel; then waits for its view, selects the tab at the given index and steps
     * once.
     */
    static Fragment listsTab(AppHost host, CommunityActivity room, int tab) {
        if (room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS") == null) room.getOptionButton2().performClick();
        host.until("lists panel", () -> room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS") != null
                && room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS").getView() != null);
        Fragment lists = room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS");
        ((TabLayout) lists.getView().findViewById(R.id.tabs)).getTabAt(tab).select();
        host.step();
        return lists;
    }

    /**
     * Whether the list at path, read by p, holds id. Failing calls become AssertionError so the
     * helper can sit inside host.until conditions.
     */
    static boolean has(Peer p, String path, int id) {
        try {
            return listed(p.call("GET", path, null), id) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Dave joins the lounge and, once the room lists him, says a line, so that his name can be tapped in the chat. */
    static String daveSays(AppHost host, CommunityActivity room, Peer dave) throws Exception {
        dave.join("the-lounge");
        // the app builds a chat line with its sender from the room's users, which the join adds on the main thread
        host.until("dave in the room", () -> room.getPlugDJ().getRoomManager().getRoomState().getUser(4) != null);
        // nanoTime makes the line unique, since the chat keeps the lines of earlier tests and
        // callers find the line by its text.
        String line = "hello from dave " + System.nanoTime();
        dave.chat(line);
        return line;
    }

    /**
     * Waits until the child DialogFragment with this tag has a dialog, then lays it out so its
     * views can be found by text or id.
     */
    static Dialog sheet(AppHost host, CommunityActivity room, String tag) {
        host.until(tag, () -> child(room, tag) != null && ((android.support.v4.app.DialogFragment) child(room, tag)).getDialog() != null);
        Dialog sheet = ((android.support.v4.app.DialogFragment) child(room, tag)).getDialog();
        layout(sheet);
        return sheet;
    }

    @Test
    public void theListsPanelFollowsAJoinAndALeave() throws Exception {
        CommunityActivity room = enter(host, "alice@example.com", "alice123", "Deep Waters");
        // Tab 1 is opened first, and alice's own name must show there before bob joins.
        listsTab(host, room, 1);
        await(host, room, R.id.right_menu_frame, "alice");
        Peer bob = new Peer("bob@example.com", "bob12345").join("deep-waters");
        try {
            await(host, room, R.id.right_menu_frame, "bob");
            // bob leaves by joining the dashboard room; the panel must then drop his name.
            bob.call("POST", "_/rooms/join", "{\"slug\":\"dashboard\"}");
            host.until("bob gone", () -> {
                // Re-laid out on each poll so a removed row is also gone from the view tree.
                RoomScreensTest.layout(room);
                return withText(room.findViewById(R.id.right_menu_frame), "bob") == null;
            });
        } finally {
            bob.close();
        }
    }

    /** Alice sends a sanction's sheet on dave's line with a reason, then lifts it from its list's tab. */
    void sanctionThenLift(String item, String sheetTag, String path, int tab, String liftTitle) throws Exception {
        Peer alice = new Peer("alice@example.com", "alice123").join("the-lounge");
        // dave's peer is not joined here; daveSays joins him only after the app has entered the
        // room.
        Peer dave = new Peer("dave@example.com", "dave1234");
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            userMenu(host, room, daveSays(host, room, dave), item);
            Dialog sheet = sheet(host, room, sheetTag);
            ((SwitchCompat) withText(sheet.getWindow().getDecorView(), "Negative attitude")).setChecked(true);
            sheet.findViewById(R.id.option).performClick();
            host.until("dave sanctioned", () -> has(alice, path, 4));
            // Sanction lists are keyed by the user's id, 4 for dave, as in daveSays.
            assertEquals(5, listed(alice.call("GET", path, null), 4).get("reason").getAsInt());

            listsTab(host, room, tab);
            row(await(host, room, R.id.right_menu_frame, "dave"), R.id.list_rv).performClick();
            AccountScreensTest.dialogWith(host, liftTitle).getActionButton(DialogAction.POSITIVE).performClick();
            host.until("lifted", () -> !has(alice, path, 4));
        } finally {
            // Lifts the sanction if the test stopped before doing so, then closes both sockets.
            if (has(alice, path, 4)) alice.call("DELETE", path + "/4", null);
            alice.close();
            dave.close();
        }
    }

    @Test
    public void boothBanFromTheSheetThenLiftItFromTheBoothBanList() throws Exception {
        // The booth ban list is read at _/booth/waitlistban and shown on tab 4 of the panel.
        sanctionThenLift(COMMUNITY.USERMENU_DIALOG_BOOTH_BAN_ITEM, "COMMUNITY_BOOTH_BAN_FRAGMENT", "_/booth/waitlistban", 4,
                PlugDJApplication.getTranslation().getBoothBanList().UNBAN_DIALOG_TITLE);
    }

    @Test
    public void muteFromTheSheetThenUnmuteFromTheMuteList() throws Exception {
        // The mute list is read at _/mutes and shown on tab 5 of the panel.
        sanctionThenLift(COMMUNITY.USERMENU_DIALOG_MUTE_ITEM, "COMMUNITY_MUTE_FRAGMENT", "_/mutes", 5,
                PlugDJApplication.getTranslation().getMuteList().UNMUTE_DIALOG_TITLE);
    }

    @Test
    public void staffRoleChangeWithinOnesRights() throws Exception {
        Peer alice = new Peer("alice@example.com", "alice123").join("the-lounge");
        Peer dave = new Peer("dave@example.com", "dave1234");
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            userMenu(host, room, daveSays(host, room, dave), COMMUNITY.USERMENU_DIALOG_CHANGE_ROLE_ITEM);
            Dialog sheet = sheet(host, room, "COMMUNITY_PERMISSION_FRAGMENT");
            android.widget.Spinner roles = sheet.findViewById(R.id.role_spinner);
            // Finds the BOUNCER position by comparing each item by identity rather than relying on
            // a fixed position; if none matches, bouncer stays -1.
            int bouncer = -1;
            for (int i = 0; i < roles.getCount(); i++) if (roles.getItemAtPosition(i) == PDJRoomRole.BOUNCER) bouncer = i;
            roles.setSelection(bouncer);
            // Laid out and stepped so the selection is applied before the sheet is submitted.
            layout(sheet);
            host.step();
            sheet.findViewById(R.id.option).performClick();
            // Waits for the app's own room state to show the new role; the next line checks that
            // the server's staff list agrees by role id.
            host.until("dave a bouncer", () -> room.getPlugDJ().getRoomManager().getRoomState().getUser(4).getRole() == PDJRoomRole.BOUNCER);
            assertEquals(PDJRoomRole.BOUNCER.getId(), listed(alice.call("GET", "_/staff", null), 4).get("role").getAsInt());
            // back to no role, he leaves the staff list; no role again, he stays off it
            alice.call("DELETE", "_/staff/4", null);
            host.until("dave off the staff", () -> room.getPlugDJ().getRoomManager().getRoomState().getStaffUser(4) == null);
            // A second removal of an entry already gone must still succeed, as Peer.call requires,
            // and must not bring dave back.
            alice.call("DELETE", "_/staff/4", null);
            // A fresh line from dave gives the app a later event to handle; once it shows in the
            // chat, the room state must still hold no staff entry for 4.
            String after = "still here " + System.nanoTime();
            dave.chat(after);
            await(host, room, R.id.chatrecyclerview, after);
            assertNull(room.getPlugDJ().getRoomManager().getRoomState().getStaffUser(4));
        } finally {
            // Removal again in case the test stopped while dave was still staff.
            alice.call("DELETE", "_/staff/4", null);
            alice.close();
            dave.close();
        }
    }

    @Test
    public void userMenuAddsAFriendAndIgnores() throws Exception {
        Peer carol = new Peer("carol@example.com", "carol123");
        Peer dave = new Peer("dave@example.com", "dave1234");
        try {
            CommunityActivity room = enter(host, "carol@example.com", "carol123", "The Lounge");
            String line = daveSays(host, room, dave);
            // The request is sent only when dave is not already a friend and no invite from carol,
            // id 3, is pending at dave, so the test also passes when the server already holds
            // either state.
            if (!room.getPlugDJ().getMediaManager().isFriend(4) && !has(dave, "_/friends/invites", 3)) {
                userMenu(host, room, line, COMMUNITY.USERMENU_DIALOG_ADD_FRIEND_ITEM);
                host.until("request reached dave", () -> has(dave, "_/friends/invites", 3));
            }
            userMenu(host, room, line, COMMUNITY.USERMENU_DIALOG_IGNORE_ITEM);
            // Ignoring is checked in the app's chat manager first, then on the server's ignore
            // list.
            host.until("dave ignored", () -> room.getPlugDJ().getChatManager().isIgnored(4));
            assertTrue(has(carol, "_/ignores", 4));
            userMenu(host, room, line, COMMUNITY.USERMENU_DIALOG_UNIGNORE_ITEM);
            host.until("dave unignored", () -> !has(carol, "_/ignores", 4));
            // dave turns the request down, so that no later test finds it
            if (has(dave, "_/friends/invites", 3)) dave.call("PUT", "_/friends/ignore", "{\"id\":3}");
        } finally {
            carol.close();
            dave.close();
        }
    }

    @Test
    public void forceSkipWithItsConfirmation() throws Exception {
        Peer bob = new Peer("bob@example.com", "bob12345").join("the-lounge");
        // bob takes the booth only when currentDJ is 0, so that there is a play to skip.
        if (bob.state().getAsJsonObject("booth").get("currentDJ").getAsInt() == 0) bob.call("POST", "_/booth", null);
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            // The current play's historyID as the server reports it, read through bob's session.
            String before = bob.state().getAsJsonObject("playback").get("historyID").getAsString();
            View skip = room.findViewById(R.id.skip_btn);
            // The skip button may show only after the room state has loaded, so its visibility is
            // polled.
            host.until("force skip offered", () -> skip.getVisibility() == View.VISIBLE);
            skip.performClick();
            AccountScreensTest.dialogWith(host, COMMUNITY.FORCE_SKIP_DIALOG_TITLE).getActionButton(DialogAction.POSITIVE).performClick();
            // Skipped once historyID is absent or differs from the one recorded before the click.
            host.until("skipped", () -> {
                try {
                    JsonElement h = bob.state().getAsJsonObject("playback").get("historyID");
                    return h == null || !h.getAsString().equals(before);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            // bob leaves the booth whether or not he took it in this test.
            bob.call("DELETE", "_/booth", null);
            bob.close();
        }
    }

    @Test
    public void deleteAChatMessage() throws Exception {
        Peer dave = new Peer("dave@example.com", "dave1234");
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            String line = daveSays(host, room, dave);
            // the chat holds the lines of the earlier tests too: scroll to the newest, as a user would
            android.support.v7.widget.RecyclerView chat = room.findViewById(R.id.chatrecyclerview);
            host.until("dave's line", () -> {
                // Scrolls to the last item on each poll, since the line may arrive after an
                // earlier scroll.
                chat.scrollToPosition(chat.getAdapter().getItemCount() - 1);
                RoomScreensTest.layout(room);
                return withText(chat, line) != null;
            });
            // A long click on the line's row opens the removal confirmation.
            row(withText(chat, line), R.id.chatrecyclerview).performLongClick();
            AccountScreensTest.dialogWith(host, COMMUNITY.CHAT_REMOVE_DIALOG_TITLE).getActionButton(DialogAction.POSITIVE).performClick();
            host.until("line gone", () -> {
                RoomScreensTest.layout(room);
                return withText(room.findViewById(R.id.chatrecyclerview), line) == null;
            });
            // dave's own copy of the chat history must not hold the line either.
            for (JsonElement c : dave.call("GET", "_/chat/history", null).get(0).getAsJsonObject().getAsJsonArray("history")) {
                assertFalse(line.equals(c.getAsJsonObject().get("message").getAsString()));
            }
        } finally {
            dave.close();
        }
    }

    /**
     * The ids in the booth's waitingDJs array, in the order the server gives them to p.
     */
    static java.util.List<Integer> waiting(Peer p) throws Exception {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (JsonElement e : p.state().getAsJsonObject("booth").getAsJsonArray("waitingDJs")) ids.add(e.getAsInt());
        return ids;
    }

    @Test
    public void dragReorderOfTheWaitList() throws Exception {
        java.util.List<Peer> peers = new java.util.ArrayList<>(), added = new java.util.ArrayList<>();
        // Each entry holds an account's email, password and user id.
        String[][] accounts = {{"bob@example.com", "bob12345", "2"}, {"carol@example.com", "carol123", "3"}, {"alice@example.com", "alice123", "1"}};
        for (String[] a : accounts) {
            Peer p = new Peer(a[0], a[1]).join("the-lounge");
            peers.add(p);
            int id = Integer.parseInt(a[2]);
            // Only users neither playing nor already waiting take the booth, and only those are
            // recorded in added, so the finally block takes off no one who was there before.
            if (p.state().getAsJsonObject("booth").get("currentDJ").getAsInt() != id && !waiting(p).contains(id)) {
                p.call("POST", "_/booth", null);
                added.add(p);
            }
        }
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            listsTab(host, room, 0);
            android.support.v7.widget.RecyclerView list = room.findViewById(R.id.right_menu_frame).findViewById(R.id.list_rv);
            // Waits for at least two rows, so that there is a row above the one dragged.
            host.until("two waiting", () -> {
                RoomScreensTest.layout(room);
                return list.getChildCount() >= 2;
            });
            java.util.List<Integer> before = waiting(peers.get(0));
            // The drag starts from the move handle of the second visible row.
            View second = list.getChildAt(1);
            View handle = second.findViewById(R.id.move);
            android.graphics.Rect at = new android.graphics.Rect();
            handle.getDrawingRect(at);
            // The handle's rect is moved into the list's coordinates, since touch events are
            // dispatched to the list.
            list.offsetDescendantRectToMyCoords(handle, at);
            // up is one row's height above the handle's centre; for a 200-pixel row with the
            // handle centred at y 300, the drag ends at y 100, onto the first row.
            float x = at.exactCenterX(), y = at.exactCenterY(), up = y - second.getHeight();
            // Down, move and up at event times 0, 10 and 20 ms form one drag gesture.
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, x, up, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, x, up, 0));
            // The id that was second in the server's list must now come first.
            host.until("moved up on the server", () -> {
                try {
                    return waiting(peers.get(0)).get(0).equals(before.get(1));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            // Takes off the booth only the users this test added, then closes every peer.
            for (Peer p : added) p.call("DELETE", "_/booth", null);
            for (Peer p : peers) p.close();
        }
    }
}
