package com.evnelix.plugdj.ui;

import static com.evnelix.plugdj.ui.RoomScreensTest.COMMUNITY;
import static com.evnelix.plugdj.ui.RoomScreensTest.await;
import static com.evnelix.plugdj.ui.RoomScreensTest.enter;
import static com.evnelix.plugdj.ui.RoomScreensTest.row;
import static com.evnelix.plugdj.ui.RoomScreensTest.withText;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host of the lounge moderates from the user menu, the sheets and the lists panel, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    static void layout(Dialog d) {
        View decor = d.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
    }

    /** Opens the user menu from the user's name in the chat and picks an item. */
    static void userMenu(AppHost host, CommunityActivity room, String line, String item) {
        row(await(host, room, R.id.chatrecyclerview, line), R.id.chatrecyclerview).findViewById(R.id.un_tv).performClick();
        host.until("user menu item " + item, () -> {
            Dialog d = AppHost.dialog();
            if (d == null) return false;
            layout(d);
            return withText(d.getWindow().getDecorView(), item) != null;
        });
        Dialog menu = AppHost.dialog();
        View choice = withText(menu.getWindow().getDecorView(), item);
        while (!(choice.getParent() instanceof android.support.v7.widget.RecyclerView)) choice = (View) choice.getParent();
        choice.performClick();
        host.step();
    }

    static Fragment child(CommunityActivity room, String tag) {
        return room.getSupportFragmentManager().findFragmentByTag("COMMUNITY_FRAGMENT").getChildFragmentManager().findFragmentByTag(tag);
    }

    static JsonObject listed(JsonElement list, int id) {
        for (JsonElement e : list.getAsJsonArray()) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void banWithAReasonAndADurationThenLiftItFromTheBanList() throws Exception {
        Peer alice = new Peer("alice@example.com", "alice123").join("the-lounge");
        try {
            CommunityActivity room = enter(host, "alice@example.com", "alice123", "The Lounge");
            userMenu(host, room, "Evening all", COMMUNITY.USERMENU_DIALOG_BAN_ITEM);
            host.until("ban sheet", () -> child(room, "COMMUNITY_BAN_FRAGMENT") != null && ((android.support.v4.app.DialogFragment) child(room, "COMMUNITY_BAN_FRAGMENT")).getDialog() != null);
            Dialog sheet = ((android.support.v4.app.DialogFragment) child(room, "COMMUNITY_BAN_FRAGMENT")).getDialog();
            layout(sheet);
            ((SwitchCompat) withText(sheet.getWindow().getDecorView(), "Playing offensive videos/songs")).setChecked(true);
            android.widget.Spinner duration = sheet.findViewById(R.id.ban_duration_spinner);
            duration.setSelection(1);
            layout(sheet);
            host.step();
            sheet.findViewById(R.id.option).performClick();
            host.until("bob banned", () -> {
                try {
                    return listed(alice.call("GET", "_/bans", null), 2) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            JsonObject ban = listed(alice.call("GET", "_/bans", null), 2);
            assertEquals(3, ban.get("reason").getAsInt());
            assertEquals("d", ban.get("duration").getAsString());

            // lift it from the lists panel's ban tab
            room.getOptionButton2().performClick();
            host.until("lists panel", () -> room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS") != null
                    && room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS").getView() != null);
            Fragment lists = room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_LISTS");
            ((TabLayout) lists.getView().findViewById(R.id.tabs)).getTabAt(3).select();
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
            if (listed(alice.call("GET", "_/bans", null), 2) != null) alice.call("DELETE", "_/bans/2", null);
            alice.join("the-lounge");
            alice.close();
        }
    }
}
