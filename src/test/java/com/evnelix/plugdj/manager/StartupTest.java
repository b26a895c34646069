package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.TestBackend;
import com.evnelix.plugdj.api.websocket.WebSocketClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up as InitActivity runs it: version, session, then every manager initialised in order. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void versionSessionAndEveryManagerInitialisedInDependencyOrder() throws Exception {
        Harness h = Harness.fresh().session(null);

        assertEquals("Android", h.version.getPlatform());
        assertTrue(h.cookie.startsWith("session="));
        assertEquals(h.cookie, PlugDJInstance.getAccountValue(context(), "cookie"));
        assertNotNull(h.csrf);
        assertEquals(TestBackend.start().socketUrl(), app().getSessionToken());

        assertNull(h.loginEmail("alice@example.com", "alice123"));
        assertNull(h.init());

        assertEquals("alice", app().getMe().getUsername());
        for (String name : new String[]{"UserManager", "AssetManager2", "SocketManager", "PlaylistManager",
                "FriendManager", "ChatMessageManager", "BadgeManager", "AvatarManager2"}) {
            assertTrue(name + " " + h.started, h.started.contains(name + "+"));
        }
        // Managers that need the current user start after it.
        assertTrue(h.started.indexOf("UserManager+") < h.started.indexOf("PlaylistManager-"));
        assertTrue(h.started.indexOf("UserManager+") < h.started.indexOf("FriendManager-"));
        assertEquals(WebSocketClient.State.CONNECTED, app().getWebSocket().getState());
        assertEquals("Base", app().getSection("userAvatars").get("base"));
        assertNotNull(app().getSettingsManager().getActivePlaylist());
    }
}
