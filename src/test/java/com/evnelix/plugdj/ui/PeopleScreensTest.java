/*
 * Exercises the profile, friends and settings screens under Robolectric, driving them through
 * their views and checking the app's managers, Robolectric's notification shadow and the backend
 * reached through Harness.OtherDevice sessions. Each test logs in, opens a screen with open, which
 * starts the activity with an "id" extra and waits for it, and waits for asynchronous results with
 * host.until or shown. Friend requests made by other accounts are accepted, declined or removed
 * within the tests, so the backend's friend state is restored for the next run.
 */
package com.evnelix.plugdj.ui;

import static com.evnelix.plugdj.ui.DashboardScreensTest.row;
import static com.evnelix.plugdj.ui.DashboardScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.EmptyEventE;
import com.evnelix.plugdj.api.appevents.RoomUserEvent;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJFriendsSection;
import com.evnelix.plugdj.api.translation.PDJProfileSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.FriendManager;
import com.evnelix.plugdj.manager.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** Another user's profile, the friends screen and the settings, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {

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
     * profileId goes into the "id" extra; screens that take no id are passed 0.
     */
    private <T extends Activity> T open(Class<T> screen, int profileId) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", profileId));
        return host.until(screen);
    }

    @Test
    public void profileOfAnotherUserShowsJoinDateAndHistoryAndAddsThenRemovesTheFriend() throws Exception {
        // carol has played a song in a room
        Harness.OtherDevice carol = new Harness.OtherDevice("carol@example.com", "carol123");
        carol.call("POST", "_/rooms/join", "{\"slug\":\"open-mic\"}");
        carol.call("POST", "_/booth", "{}");
        carol.call("POST", "_/booth/skip/me", "{}");
        carol.call("POST", "_/rooms/join", "{\"slug\":\"dashboard\"}");

        StartScreensTest.login(host, "dave@example.com", "dave1234");
        PDJProfileSection section = PlugDJApplication.getTranslation().getProfile();
        // Profile 3 is carol's, as the removal dialog's text below confirms.
        ProfileActivity profile = open(ProfileActivity.class, 3);
        shown(host, profile, "profile loaded", () -> profile.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        String joined = ((TextView) profile.findViewById(R.id.joinedDate_tv)).getText().toString();
        // The joined date must match the translated template with %joinedDate% replaced by a
        // two-digit/two-digit/four-digit pattern.
        assertTrue(joined, joined.matches(section.JOINED_DATE.replace("%joinedDate%", "\\d\\d/\\d\\d/\\d{4}")));
        RecyclerView history = profile.findViewById(R.id.recentlyPlayed_rv);
        shown(host, profile, "history", () -> history.getChildCount() > 0);
        assertTrue(DashboardScreensTest.rows(history).get(0).contains("Open Mic"));

        // add friend: the request goes to carol, who accepts it
        profile.findViewById(R.id.action_btn).performClick();
        AccountScreensTest.dialogWith(host, section.FRIEND_ADD_DIALOG_TEXT.replace("%username%", "carol"))
                .getActionButton(DialogAction.POSITIVE).performClick();
        FriendManager friends = PlugDJInstance.getCurrent().getMediaManager();
        // carol retries accepting dave's request, id 4, until the call succeeds; an exception or
        // AssertionError only means the request has not reached the backend yet.
        host.until("request sent", () -> {
            try {
                carol.call("POST", "_/friends", "{\"id\":4}");
                return true;
            } catch (Exception | AssertionError notYet) {
                return false;
            }
        });
        host.until("carol is a friend", () -> friends.isFriend(3));
        profile.finish();

        // remove friend, from a new profile screen
        ProfileActivity again = open(ProfileActivity.class, 3);
        again.findViewById(R.id.action_btn).performClick();
        AccountScreensTest.dialogWith(host, section.FRIEND_REMOVAL_DIALOG_TEXT.replace("%username%", "carol"))
                .getActionButton(DialogAction.POSITIVE).performClick();
        host.until("friend removed", () -> !friends.isFriend(3));
        // Confirming the removal must also close the profile screen.
        host.until("profile closed", () -> host.find(ProfileActivity.class) == null);
    }

    @Test
    public void friendsScreenSearchesAcceptsAndDeclinesRequestsAndRemovesAFriend() throws Exception {
        // alice and bob each send dave, id 4, a request before he logs in, so the friends screen
        // starts with two.
        new Harness.OtherDevice("alice@example.com", "alice123").call("POST", "_/friends", "{\"id\":4}");
        new Harness.OtherDevice("bob@example.com", "bob12345").call("POST", "_/friends", "{\"id\":4}");
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        FriendManager friends = PlugDJInstance.getCurrent().getMediaManager();
        PDJFriendsSection section = PlugDJApplication.getTranslation().getFriends();
        FriendsActivity screen = open(FriendsActivity.class, 0);

        screen.findViewById(R.id.friends_requests_btn).performClick();
        shown(host, screen, "two requests", () -> list(screen) != null && list(screen).getChildCount() == 2);
        row(list(screen), "alice").findViewById(R.id.accept_btn).performClick();
        shown(host, screen, "one request left", () -> list(screen).getChildCount() == 1);
        row(list(screen), "bob").findViewById(R.id.ignore_btn).performClick();
        // alice, id 1, must now be a friend and no invite may remain.
        host.until("answered", () -> friends.isFriend(1) && friends.getInvites().isEmpty());

        screen.findViewById(R.id.all_friends_btn).performClick();
        shown(host, screen, "alice listed", () -> row(list(screen), "alice") != null);
        EditText search = screen.findViewById(R.id.search_et);
        search.setText("zz");
        // A query with no match shows the no-results text with %query% filled in.
        shown(host, screen, "no match", () -> host.texts().contains(section.FRIEND_SEARCH_NO_RESULTS.replace("%query%", "zz")));
        // Upper case "ALI" still finds alice, so the search must ignore case.
        search.setText("ALI");
        shown(host, screen, "match", () -> row(list(screen), "alice") != null);

        row(list(screen), "alice").findViewById(R.id.unfriend_btn).performClick();
        AccountScreensTest.dialogWith(host, section.FRIEND_REMOVAL_DIALOG_TEXT.replace("%username%", "alice"))
                .getActionButton(DialogAction.POSITIVE).performClick();
        host.until("alice removed", () -> !friends.isFriend(1));
        // the backend forgot bob's request too: a new start from the stored session
        host = AppHost.fresh();
        host.launch();
        host.until(DashboardActivity.class);
        assertFalse(PlugDJInstance.getCurrent().getMediaManager().hasInvite(2));
        assertFalse(PlugDJInstance.getCurrent().getMediaManager().isFriend(1));
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.friends_rv);
    }

    private SwitchCompat mentionSwitch(Activity settings) {
        return settings.findViewById(R.id.mention_notification_switch);
    }

    /** A chat line that mentions the user arrives while the app is in the background. */
    private int mentionedInTheBackground() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications so the returned count covers only this event.
        manager.cancelAll();
        PlugDJInstance.inForeground = false;
        PlugDJInstance pdj = PlugDJInstance.getCurrent();
        // Publishes a RoomUserEvent for the user of profile 2 through the connection manager, as
        // if it came from the server, then steps so the app handles it.
        pdj.getConnectionManager().publish(new RoomUserEvent(PDJRoomUser.create(pdj.getPlaybackManager().getProfile(2).getUser())));
        host.step();
        return shadowOf(manager).size();
    }

    /** dave asks alice to be friends over the backend (she turns it down after); whether the app posts a notification for it. */
    private boolean friendRequestNotifies() throws Exception {
        PlugDJInstance pdj = PlugDJInstance.getCurrent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        AtomicBoolean handled = new AtomicBoolean(); // the app's own listener of the event runs first
        // Records whether the invite from id 4 is already in the media manager when an EmptyEventE
        // fires.
        AppEventManager.AppEventListener listener = pdj.getConnectionManager()
                .register((dj, e, o) -> handled.set(pdj.getMediaManager().hasInvite(4)), EmptyEventE.class);
        new Harness.OtherDevice("dave@example.com", "dave1234").call("POST", "_/friends", "{\"id\":1}");
        host.until("request in the app", handled::get);
        pdj.getConnectionManager().unregister(listener);
        // alice declines dave's request so the next call starts with no pending invite.
        new Harness.OtherDevice("alice@example.com", "alice123").call("PUT", "_/friends/ignore", "{\"id\":4}");
        // Looks the notification up by its tag and id.
        return shadowOf(manager).getNotification("friendInvites", 53) != null;
    }

    /** Flips the friend notification switch on the Settings screen and waits until the app has stored it. */
    private void flipFriendNotification(PlugDJInstance pdj, boolean on) {
        SettingsActivity settings = open(SettingsActivity.class, 0);
        ((SwitchCompat) settings.findViewById(R.id.friend_notification_switch)).performClick();
        settings.finish();
        // The default is !on, so an absent key reads as the opposite value and cannot pass the
        // check before the switch is stored.
        host.until("stored", () -> pdj.getSetting("FRIEND_NOTIFICATION", !on) == on);
    }

    @Test
    public void settingsSwitchIsStoredAndTakesEffect() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        PlugDJInstance pdj = PlugDJInstance.getCurrent();
        SettingsActivity settings = open(SettingsActivity.class, 0);
        // Mention notifications start switched on for this account.
        assertTrue(mentionSwitch(settings).isChecked());
        mentionSwitch(settings).performClick();
        settings.finish();
        host.until("stored", () -> !pdj.getSetting("CHAT_MENTION_NOTIFICATION", true));
        // Switched off, a background mention must post no notification.
        assertEquals(0, mentionedInTheBackground());

        SettingsActivity again = open(SettingsActivity.class, 0);
        assertFalse(mentionSwitch(again).isChecked());
        mentionSwitch(again).performClick();
        again.finish();
        host.until("stored", () -> pdj.getSetting("CHAT_MENTION_NOTIFICATION", false));
        // Switched on again, the same event must post exactly one.
        assertEquals(1, mentionedInTheBackground());

        // the friend notification switch: off, a request posts nothing; on again, the next one does
        flipFriendNotification(pdj, false);
        assertFalse(friendRequestNotifies());
        flipFriendNotification(pdj, true);
        assertTrue(friendRequestNotifies());
    }
}
