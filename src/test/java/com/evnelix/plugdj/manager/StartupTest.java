/*
 * Exercises application start-up through a Harness against the test backend. Start-up fetches the
 * version, gets a session cookie and CSRF token, logs in, and lets InitManager start every
 * manager. The Harness records manager transitions in h.started as names suffixed with '+' or '-',
 * and records the init outcome in h.initResult. Other tests cover a stale stored cookie, the
 * socket reconnecting after a drop, and a repeat start that is skipped while the socket is up. The
 * last test covers a background start through PdjInitHelper that loads the account without opening
 * the socket.
 */
package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.android.ChatImagesListener;
import com.evnelix.plugdj.api.events.AckEvent;
import com.evnelix.plugdj.TestBackend;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.service.PdjInitHelper;

import com.neovisionaries.ws.client.WebSocket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up as InitActivity runs it: version, session, then every manager initialised in order. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void versionSessionAndEveryManagerInitialisedInDependencyOrder() throws Exception {
        // session(null) asks the backend for a new session; the stale-cookie test passes a stored
        // one instead.
        Harness h = Harness.fresh().session(null);

        assertEquals("Android", h.version.getPlatform());
        assertTrue(h.cookie.startsWith("session="));
        assertEquals(h.cookie, PlugDJInstance.getAccountValue(context(), "cookie"));
        assertNotNull(h.csrf);
        assertEquals(TestBackend.start().socketUrl(), app().getSessionToken());

        // loginEmail and init return null on success and the failure otherwise (an
        // InitializationFailedException, as the next test shows), so assertNull means no error.
        assertNull(h.loginEmail("alice@example.com", "alice123"));
        assertNull(h.init());

        assertEquals("alice", app().getMe().getUsername());
        for (String name : new String[]{"UserManager", "AssetManager2", "SocketManager", "PlaylistManager",
                "FriendManager", "ChatMessageManager", "BadgeManager", "AvatarManager2"}) {
            // The message carries the whole recorded list, so a failure shows which managers did
            // start.
            assertTrue(name + " " + h.started, h.started.contains(name + "+"));
        }
        // Managers that need another (the current user, for one) start only once it is initialised.
        assertEquals(Collections.emptyList(), h.startedEarly);
        assertEquals(WebSocketClient.State.CONNECTED, app().getWebSocket().getState());
        assertEquals("Base", app().getSection("userAvatars").get("base"));
        assertNotNull(app().getSettingsManager().getActivePlaylist());
        // a call that waits for the main thread is refused on the main thread itself, where it could never run
        assertThrows(PlugDJ.DeadLockException.class, () -> PlugDJ.submit(() -> null));
    }

    @Test
    public void anUnknownStoredCookieEndsInTheUnauthorizedBranch() throws Exception {
        // The cookie is well formed but unknown to the backend, so only the server can reject it.
        String stale = "session=0123456789abcdef0123456789abcdef";
        PlugDJInstance.putAccountValue(context(), "cookie", stale);
        PlugDJInstance.putAccountFlag(context(), "loggedIn", true);
        Harness h = Harness.fresh().session(stale);

        assertEquals(stale, h.cookie);
        assertTrue(h.init() instanceof InitManager.InitializationFailedException);
        // InitManager handed the 401 to PlugDJ.onStarted, which forgets the session.
        assertNull(PlugDJInstance.getAccountValue(context(), "cookie"));
        // The default passed to getBoolean is true, so this passes only if the flag was explicitly
        // written false.
        assertFalse(context().getSharedPreferences("account", 0).getBoolean("loggedIn", true));
        assertEquals(WebSocketClient.State.DISCONNECTED, app().getWebSocket().getState());
    }

    @Test
    public void theSocketConnectsAuthenticatesAndReconnectsAfterADrop() throws Exception {
        Harness h = Harness.fresh().session(null);
        // Acks are added by whichever thread delivers events while this thread polls the size,
        // hence the synchronized list.
        List<Object> acks = Collections.synchronizedList(new ArrayList<>());
        app().getSessionManager().register((pdj, event, state, data) -> acks.add(data), AckEvent.class);
        assertNull(h.loginEmail("alice@example.com", "alice123"));
        assertNull(h.init());
        // One ack marks the first authenticated connection; a second can only come from a new
        // connection.
        Harness.waitFor("first ack", () -> acks.size() == 1);

        // A network drop: the connection under the client closes.
        Field f = WebSocketClient.class.getDeclaredField("socket");
        f.setAccessible(true);
        ((WebSocket) f.get(app().getWebSocket())).getSocket().close();

        Harness.waitFor("ack after reconnect", () -> acks.size() == 2);
        assertEquals(WebSocketClient.State.CONNECTED, app().getWebSocket().getState());
    }

    @Test
    public void aSecondStartWithinSevenSecondsIsSkippedOnlyWhileTheSocketIsUp() throws Exception {
        // signedIn leaves a completed start behind, so the init calls below fall within the
        // seven-second window of the test's name.
        Harness h = Harness.signedIn("alice@example.com", "alice123");
        InitManager init = app().getInitManager();

        h.started.clear();
        h.initResult.set(null);
        // h doubles as the init listener and writes the outcome into initResult, which is reset
        // just before so await sees only this run.
        PlugDJ.getExecutorService().execute(() -> init.init(false, h, null, new ChatImagesListener()));
        assertEquals("done", Harness.await("skipped start", h.initResult));
        // No manager transition recorded means the whole start was skipped.
        assertTrue(h.started.isEmpty());

        // With the socket down the skip no longer applies, so the same call runs again.
        app().getWebSocket().disconnect();
        h.initResult.set(null);
        PlugDJ.getExecutorService().execute(() -> init.init(false, h, null, new ChatImagesListener()));
        assertEquals("done", Harness.await("second start", h.initResult));
        // Only the socket, which allows a retry, starts again.
        assertEquals(List.of("SocketManager-", "SocketManager+"), h.started);
        assertEquals(WebSocketClient.State.CONNECTED, app().getWebSocket().getState());
    }

    @Test
    public void aBackgroundStartFromTheStoredCookieLoadsTheAccountWithoutTheSocket() throws Exception {
        String cookie = Harness.signedIn("alice@example.com", "alice123").cookie;
        // fresh() resets the harness and destroyInstance drops the PlugDJ instance, so the helper
        // starts from the stored cookie alone.
        Harness.fresh();
        PlugDJInstance.destroyInstance();

        AtomicReference<Object> result = new AtomicReference<>();
        // PdjInitHelper takes Kotlin function callbacks, hence the Unit.INSTANCE returns; success
        // stores the instance and failure the exception, and await waits for either.
        new PdjInitHelper(cookie, context(), pdj -> {
            result.set(pdj);
            return Unit.INSTANCE;
        }, e -> {
            result.set(e);
            return Unit.INSTANCE;
        });

        Object started = Harness.await("background start", result);
        // assertSame rules out the failure callback, which would have stored an exception.
        assertSame(app(), started);
        assertEquals("alice", app().getMe().getUsername());
        assertNotNull(app().getSettingsManager().getActivePlaylist());
        assertTrue(app().getMediaManager().isFriend(2));
        // INIT rather than CONNECTED: this path loads the account, playlist and friends but never
        // opens the socket.
        assertEquals(WebSocketClient.State.INIT, app().getWebSocket().getState());
    }
}
