/*
 * Exercises the dashboard under Robolectric: paging and searching the communities list, adding and
 * removing favourites, what a guest is refused, the friends pane, each left-menu entry, and
 * logout. RecyclerView children exist only after layout. On every poll, shown therefore idles the
 * main looper and measures and lays out the decor view; rows, row and rowText then read the
 * visible texts of the laid-out children. Tests that need the dashboard in front call skipIntro to
 * close the lock-screen intro that a first start puts over it.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJDashboardSection;
import com.evnelix.plugdj.api.translation.PDJLeftMenuSection;
import com.evnelix.plugdj.manager.Harness;
import com.evnelix.plugdj.ui.intro.LockScreenIntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The dashboard: the communities list, favourites, the friends pane, the left menu and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp") // a tall screen holds every row of the seed's lists
public class DashboardScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    /** Lets the frame clock run and lays the screen out, as the display would, until the condition holds. */
    static void shown(AppHost host, Activity screen, String what, BooleanSupplier done) {
        // Each poll advances the main looper's clock by 20 ms so that posted work runs, then
        // forces a measure and layout at the display's exact size. Only after that is done
        // checked, so it reads children that have just been laid out.
        host.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = screen.getWindow().getDecorView();
            DisplayMetrics m = screen.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, m.widthPixels, m.heightPixels);
            return done.getAsBoolean();
        });
    }

    /** The texts of a list's rows on screen, each row's texts joined by " | ". */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only the attached children are read, not the adapter's items, so the result reflects
        // what is currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // A row without visible text, such as one holding only an image or a spinner, adds
            // nothing, so the result can be shorter than getChildCount.
            if (!texts.isEmpty()) out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden or gone view cuts off its whole subtree, so texts inside an invisible container
        // are skipped even when they are VISIBLE themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out: a row whose texts are "A", "" and "B" gives "A | B" in
        // rows.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        // Children are visited depth-first in index order, and that order fixes the order of the
        // joined parts.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The row of a list with a text that holds the given one. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // A row matches when any single text in it contains the given one, and the first
            // matching child wins; null means no attached row matches.
            if (texts.stream().anyMatch(t -> t.contains(text))) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Gives an empty string instead of null when no row matches, so the result works directly as
     * an assertion message or with endsWith.
     */
    static String rowText(RecyclerView list, String text) {
        View row = row(list, text);
        List<String> texts = new ArrayList<>();
        if (row != null) collect(row, texts);
        return String.join(" | ", texts);
    }

    /** A first start shows the lock-screen intro over the dashboard; the user skips it. */
    static DashboardActivity skipIntro(AppHost host, DashboardActivity dashboard) {
        // find returns null when no intro was started, and then only the wait for the dashboard to
        // be the current screen remains.
        LockScreenIntroActivity intro = host.find(LockScreenIntroActivity.class);
        if (intro != null) intro.finish();
        host.until("dashboard on top", () -> host.current() == dashboard);
        return dashboard;
    }

    static RecyclerView communities(DashboardActivity dashboard) {
        return dashboard.findViewById(R.id.communities);
    }

    /**
     * Waits until the room's row is laid out before clicking its favourite icon, because right
     * after login the row may not exist yet.
     */
    private void favourite(DashboardActivity dashboard, String room) {
        shown(host, dashboard, room + " listed", () -> row(communities(dashboard), room) != null);
        row(communities(dashboard), room).findViewById(R.id.fav_iv).performClick();
    }

    @Test
    public void communitiesListLoadsItsNextPageAndSearches() {
        DashboardActivity dashboard = skipIntro(host, StartScreensTest.login(host, "alice@example.com", "alice123"));
        // The footer after the last room asks for the next page; with every room on page one it
        // comes back empty and the footer's spinner goes.
        shown(host, dashboard, "next page answered", () -> communities(dashboard) != null && communities(dashboard).getAdapter() != null
                && communities(dashboard).getChildCount() == 5
                && communities(dashboard).getChildAt(4).findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // The wait found the footer at index 4, so the five children are four rooms and that
        // footer, and the adapter's count of five includes the footer.
        assertEquals(5, communities(dashboard).getAdapter().getItemCount());
        assertTrue(rows(communities(dashboard)).get(0).startsWith("The Lounge"));

        EditText search = dashboard.findViewById(R.id.search_et);
        search.setText("arcade");
        // Calling onEditorAction with the search action acts like pressing search on the keyboard,
        // which runs the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shown(host, dashboard, "search results", () -> communities(dashboard).getAdapter() != null
                && communities(dashboard).getAdapter().getItemCount() == 2);
        assertTrue(rows(communities(dashboard)).get(0).startsWith("Retro Arcade"));
    }

    @Test
    public void favouritesAreAddedAndRemovedFromTheListsAndListedInTheirTab() {
        DashboardActivity dashboard = skipIntro(host, StartScreensTest.login(host, "dave@example.com", "dave1234"));
        // This first click on the row's icon adds the room; the second click below, made from the
        // favourites tab, removes it.
        favourite(dashboard, "Open Mic");
        // The tab lists it once the backend has it.
        shown(host, dashboard, "favourite listed", () -> {
            // The tab button is clicked on every poll, not just once, so the tab is reopened until
            // its list includes the room, which can lag behind the click.
            dashboard.findViewById(R.id.fav_btn).performClick();
            host.step();
            return row(communities(dashboard), "Open Mic") != null;
        });
        assertEquals(1, rows(communities(dashboard)).size());
        favourite(dashboard, "Open Mic");
        shown(host, dashboard, "favourites empty", () -> {
            dashboard.findViewById(R.id.fav_btn).performClick();
            host.step();
            return dashboard.findViewById(R.id.nofavorites_tv) != null
                    && dashboard.findViewById(R.id.nofavorites_tv).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void aGuestsFavouriteGetsTheGuestDialog() {
        DashboardActivity dashboard = AccountScreensTest.guest(host);
        // For a guest, clicking the icon and clicking the favourites tab below each bring up their
        // own guest dialog instead of changing any favourites.
        favourite(dashboard, "Deep Waters");
        PDJDashboardSection section = PlugDJApplication.getTranslation().getDashboard();
        AccountScreensTest.dialogWith(host, section.FAVORITE_GUEST_DIALOG_TEXT);
        dashboard.findViewById(R.id.fav_btn).performClick();
        AccountScreensTest.dialogWith(host, section.FAVORITE_BUTTON_GUEST_DIALOG_TEXT);
    }

    @Test
    public void friendsPaneShowsWhereFriendsAreAndOpensTheirRoom() throws Exception {
        // The other devices join rooms through the backend before login, so the friends list the
        // dashboard loads already knows where they are.
        new Harness.OtherDevice("bob@example.com", "bob12345").call("POST", "_/rooms/join", "{\"slug\":\"retro-arcade\"}");
        Harness.OtherDevice carol = new Harness.OtherDevice("carol@example.com", "carol123");
        carol.call("POST", "_/rooms/join", "{\"slug\":\"open-mic\"}");
        carol.call("POST", "_/rooms/join", "{\"slug\":\"dashboard\"}"); // carol leaves her room
        DashboardActivity dashboard = StartScreensTest.login(host, "alice@example.com", "alice123");
        PDJDashboardSection section = PlugDJApplication.getTranslation().getDashboard();
        // The expected row count comes from the app's own friends list rather than a fixed number,
        // and the two users set up above must both be in it.
        int count = dashboard.getPlugDJ().getMediaManager().getFriends().size();
        assertTrue(count >= 2);
        dashboard.findViewById(R.id.option).performClick();
        RecyclerView friends = dashboard.findViewById(R.id.friendsList);
        // Every friend is expected as its own laid-out row, which the tall screen set on the class
        // makes possible all at once.
        shown(host, dashboard, "friends listed", () -> friends.getChildCount() == count);
        // The count replaces the title template's %numOfFriends% placeholder, so with three
        // friends the expected title shows 3 in its place.
        assertEquals(section.FRIENDS_TITLE.replace("%numOfFriends%", "" + count),
                ((TextView) dashboard.findViewById(R.id.friendsTitle)).getText().toString());
        // Each row's joined texts end with the friend's place: the room's name for a friend in a
        // room, and the offline text for the one who left. rowText also serves as the failure
        // message.
        assertTrue(rowText(friends, "bob"), rowText(friends, "bob").endsWith(" | Retro Arcade"));
        assertTrue(rowText(friends, "carol"), rowText(friends, "carol").endsWith(" | " + section.FRIENDS_USER_OFFLINE));

        row(friends, "carol").performClick(); // offline: nothing opens
        row(friends, "bob").performClick();
        // Tapping a friend who is in a room opens that room's screen, and the slug in the room
        // state confirms which room was joined.
        CommunityActivity room = host.until(CommunityActivity.class);
        host.until("joined", () -> PlugDJInstance.getCurrent().getRoomManager().getRoomState() != null);
        assertEquals("retro-arcade", PlugDJInstance.getCurrent().getRoomManager().getRoomState().getMeta().getSlug());
        assertNotNull(room);
    }

    @Test
    public void leftMenuOpensEachOfItsScreens() throws Exception {
        DashboardActivity dashboard = StartScreensTest.login(host, "alice@example.com", "alice123");
        // Clicking the logo opens the left menu, whose rows the test then waits for.
        dashboard.findViewById(R.id.logo).performClick();
        RecyclerView menu = dashboard.findViewById(R.id.menu);
        PDJLeftMenuSection left = PlugDJApplication.getTranslation().getLeftMenu();
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put(left.SEARCH_MUSIC_MENU, SearchMusicActivity.class);
        screens.put(left.MY_PLAYLISTS_MENU, MyPlaylistsActivity.class);
        screens.put(left.MY_STUFF_MENU, MyStuffActivity.class);
        screens.put(left.MY_FRIENDS_MENU, FriendsActivity.class);
        screens.put(left.SETTINGS_MENU, SettingsActivity.class);
        screens.put(left.EXTENSIONS_MENU, ExtensionsActivity.class);
        screens.put(left.ABOUT_MENU, AboutActivity.class);
        screens.put(left.LEGAL_MENU, LegalActivity.class);
        // The eight screens mapped above and the Communities entry clicked at the end make up the
        // nine rows waited for.
        shown(host, dashboard, "menu listed", () -> menu.getChildCount() == 9);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drained the activities started earlier, so each getNextStartedActivity
        // below returns the intent from the entry just tapped.
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            Thread.sleep(510); // taps closer than half a second apart are dropped
            row(menu, screen.getKey()).performClick();
            // The screen the menu starts; the host opens none of them here.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The entry's text is the failure message, so a mismatch names the menu row that
            // started the wrong screen.
            assertEquals(screen.getKey(), screen.getValue().getName(), started.getComponent().getClassName());
        }
        // Communities on the dashboard itself opens nothing.
        Thread.sleep(510);
        row(menu, left.COMMUNITIES_MENU).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutAsksSignsOutAndReturnsToTheLoginScreen() {
        DashboardActivity dashboard = StartScreensTest.login(host, "alice@example.com", "alice123");
        dashboard.findViewById(R.id.logo).performClick();
        dashboard.findViewById(R.id.logout_btn).performClick();
        PDJLeftMenuSection left = PlugDJApplication.getTranslation().getLeftMenu();
        MaterialDialog ask = AccountScreensTest.dialogWith(host, left.LOGOUT_DIALOG_TEXT);
        // Declining must leave the dashboard running, and host.step lets any finish take effect
        // before the check.
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        host.step();
        assertFalse(dashboard.isFinishing());

        dashboard.findViewById(R.id.logout_btn).performClick();
        // Confirming signs out: the home screen comes up, and the account preferences no longer
        // say loggedIn, with false as the default when the key is gone.
        AccountScreensTest.dialogWith(host, left.LOGOUT_DIALOG_TEXT).getActionButton(DialogAction.POSITIVE).performClick();
        HomeActivity home = host.until(HomeActivity.class);
        assertFalse(home.getSharedPreferences("account", 0).getBoolean("loggedIn", false));
    }
}
