/*
 * UI tests for the avatar and badge choices on My Stuff and for a room's avatar scene. They reuse
 * PlaylistScreensTest's helpers (screen, tap, until) by sharing one AppHost with it. Reflection
 * reads private fields, namely the badge a BadgeView shows and the fragment's scene renderer,
 * because the assertions are about what is displayed. Other devices through Harness.OtherDevice
 * read back the served profile and, in the scene test, make alice DJ while bob joins, woots and
 * leaves. The scene's sprites are polled after each of these steps. List searches look only at the
 * RecyclerView's attached children.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.android.avatar.widget.AvatarScene;
import com.evnelix.plugdj.android.avatar.widget.AvatarSprite;
import com.evnelix.plugdj.android.avatar.widget.SceneRendererThread;
import com.evnelix.plugdj.android.badge.Badge;
import com.evnelix.plugdj.android.badge.widget.BadgeView;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.manager.Harness;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.adapters.AvatarAdapter;
import com.evnelix.plugdj.ui.fragments.community.CommunitySceneFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** My Stuff's avatars and badges, and the room's avatar scene, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class AvatarScreensTest {

    AppHost host;
    /**
     * Used only for its helpers; fresh sets its host to this test's host so both drive the same
     * app.
     */
    final PlaylistScreensTest screens = new PlaylistScreensTest();

    @Before
    public void fresh() throws Exception {
        // Assigned to both, so screens.until and host.until step the same host.
        host = screens.host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    /**
     * Looks up the field on the object's own class only, so a field declared in a superclass is
     * not found; any reflection failure fails the test as an AssertionError.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The badge a badge view shows, or null. */
    static String shown(BadgeView view) {
        Badge badge = (Badge) field(view, "badgeInfo");
        return badge == null ? null : badge.getName();
    }

    /** Joins a room as the dashboard's room list does, and waits until it is joined. */
    CommunityActivity join(String name, String slug) {
        // Opens the room from the application context, as the dashboard's room list would.
        CommunityActivity.Companion.openRoom(RuntimeEnvironment.getApplication(), new PDJRoom(name, slug, 1));
        CommunityActivity room = host.until(CommunityActivity.class);
        RoomManager rooms = PlugDJInstance.getCurrent().getRoomManager();
        // The activity appears before the join completes, so the wait is on RoomManager's state.
        screens.until("joined " + slug, () -> rooms.getState() == RoomManager.State.JOINED);
        return room;
    }

    @Test
    public void myStuffAvatarAndBadgeReachTheBackendAndTheBadgeShowsInChat() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        MyStuffActivity stuff = (MyStuffActivity) screens.screen(MyStuffActivity.class);
        RecyclerView badges = stuff.findViewById(R.id.badges);
        // Badges fill the list asynchronously; the wait ends once base02's view is attached.
        screens.until("badges", () -> findBadge(badges, "base02") != null);
        findBadge(badges, "base02").performClick();

        screens.tap(stuff.findViewById(R.id.avatars_btn));
        RecyclerView avatars = stuff.findViewById(R.id.avatars);
        screens.until("avatars", () -> findAvatar(avatars, "base03") != null);
        findAvatar(avatars, "base03").performClick();
        // The wait after leaving checks both choices on the app's user; the other device's GET
        // then confirms the backend stored them.
        stuff.onBackPressed();
        screens.until("choices on the app's user", () -> "base03".equals(PlugDJInstance.getCurrent().getMe().getAvatarID())
                && "base02".equals(PlugDJInstance.getCurrent().getMe().getBadge()));
        // The response is a JSON array whose first element is the user object.
        JsonObject served = new Harness.OtherDevice("dave@example.com", "dave1234").call("GET", "_/users/me", null).get(0).getAsJsonObject();
        assertEquals("base03", served.get("avatarID").getAsString());
        assertEquals("base02", served.get("badge").getAsString());

        CommunityActivity room = join("The Lounge", "the-lounge");
        EditText chat = room.findViewById(R.id.messageEditTextView);
        chat.setText("Badge check");
        // onEditorAction with IME_ACTION_SEND sends the line as the keyboard's send key would.
        chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
        RecyclerView log = room.findViewById(R.id.chatrecyclerview);
        screens.until("my line with my badge", () -> {
            View line = lineWith(log, "Badge check");
            // The badge is read from the rendered chat row, not the user model, so this checks
            // what chat actually shows.
            return line != null && "base02".equals(shown(line.findViewById(R.id.badgeView)));
        });
    }

    /**
     * Only views attached to the RecyclerView are searched, so an item scrolled out of view gives
     * null.
     */
    static View findBadge(RecyclerView list, String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            BadgeView v = list.getChildAt(i).findViewById(R.id.badgeView);
            if (v != null && id.equals(shown(v))) return v;
        }
        return null;
    }

    static View findAvatar(RecyclerView list, String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            // Holders of other types, and holders not yet bound to an avatar, are skipped.
            if (h instanceof AvatarAdapter.AvatarViewHolder && ((AvatarAdapter.AvatarViewHolder) h).getAvatarInfo() != null
                    && id.equals(((AvatarAdapter.AvatarViewHolder) h).getAvatarInfo().getId())) return h.itemView;
        }
        return null;
    }

    /** The row of a list that shows the given text somewhere in it. */
    static View lineWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first over the view tree; a TextView whose text contains the string anywhere counts as
     * a match.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (!(v instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * User ids of every sprite in the scene, for membership checks as users join and leave.
     */
    static Set<Integer> crowd(AvatarScene scene) {
        Set<Integer> ids = new HashSet<>();
        for (AvatarSprite s : scene.getAllSprites()) ids.add(s.getUser().getId());
        return ids;
    }

    /**
     * Null when no sprite has the id; the dance wait calls getWalking on the result directly,
     * which is why it follows the wait for bob to appear.
     */
    static AvatarSprite sprite(AvatarScene scene, int id) {
        for (AvatarSprite s : scene.getAllSprites()) if (s.getUser().getId() == id) return s;
        return null;
    }

    @Test
    public void avatarSceneShowsTheRoomAndFollowsWootsJoinsAndLeaves() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        SettingsActivity settings = (SettingsActivity) screens.screen(SettingsActivity.class);
        // The switch turns on avatarMode, which is awaited before the room is entered.
        settings.findViewById(R.id.avatar_switch).performClick();
        settings.onBackPressed();
        screens.until("avatar mode", () -> PlugDJInstance.getCurrent().getAndroidOptions().avatarMode);

        // alice plays in the booth of a room of her own, so that no vote is left in another test's room
        Harness.OtherDevice alice = new Harness.OtherDevice("alice@example.com", "alice123"), bob = new Harness.OtherDevice("bob@example.com", "bob12345");
        alice.call("POST", "_/rooms/join", "{\"slug\":\"retro-arcade\"}");
        alice.call("POST", "_/booth", null);
        // The finally sends alice back to the dashboard even if an assertion fails, so she does
        // not stay in the booth.
        try {
            CommunityActivity room = join("Retro Arcade", "retro-arcade");
            screens.until("scene", () -> room.findViewById(R.id.sceneTextureView) != null);
            TextureView view = room.findViewById(R.id.sceneTextureView);
            CommunitySceneFragment fragment = (CommunitySceneFragment) view.getSurfaceTextureListener();
            // renderer stays null until the fragment has set itself up, and the scene comes from
            // it.
            screens.until("scene set up", () -> field(fragment, "renderer") != null);
            // the system hands the view its surface
            fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            AvatarScene scene = ((SceneRendererThread) field(fragment, "renderer")).getScene();
            int me = PlugDJInstance.getCurrent().getMe().getId();
            // With alice (id 1) as DJ the scene selects her sprite, and the hovered sprite is the
            // current user's.
            screens.until("the DJ in the booth and me in front", () -> scene.getSelected() != null && scene.getSelected().getUser().getId() == 1
                    && scene.getHovered() != null && scene.getHovered().getUser().getId() == me);

            bob.call("POST", "_/rooms/join", "{\"slug\":\"retro-arcade\"}");
            screens.until("bob walks in", () -> crowd(scene).contains(2));
            // A vote must name the current playback's history id, read here from the app's own
            // room state.
            String history = PlugDJInstance.getCurrent().getRoomManager().getRoomState().getPlayback().getHistoryID();
            bob.call("POST", "_/votes", "{\"direction\":\"1\",\"historyID\":\"" + history + "\"}");
            // bob's woot shows as his sprite's getWalking turning true.
            screens.until("bob dances", () -> sprite(scene, 2).getWalking());
            // Joining another room is how bob leaves this one.
            bob.call("POST", "_/rooms/join", "{\"slug\":\"dashboard\"}");
            screens.until("bob left", () -> !crowd(scene).contains(2));
        } finally {
            alice.call("POST", "_/rooms/join", "{\"slug\":\"dashboard\"}");
        }
    }
}
