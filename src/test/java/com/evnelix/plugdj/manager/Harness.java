/*
 * Starts the app framework as the start-up screen does, against the in-process backend. The steps
 * are: version check, session fetch, PlugDJInstance.getOrCreate, e-mail login, then
 * InitManager.init on the executor. Every step posts its result into an AtomicReference. await
 * polls that reference while idling the Robolectric main looper, because callbacks posted to the
 * main thread only run during those idles. fresh must come first, since it resets the shared
 * instance and HTTP client; session must run before loginEmail, which needs its csrf. The nested
 * Events records app events, and OtherDevice makes raw HTTP calls under a second session.
 */
package com.evnelix.plugdj.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.TestBackend;
import com.evnelix.plugdj.android.ChatImagesListener;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJVersion;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the framework the way InitActivity does (version check, session, PlugDJInstance.getOrCreate,
 * login, InitManager.init on the executor) against the in-process backend, and runs the main
 * looper while it waits.
 */
public final class Harness implements InitManager.InitListener {

    /**
     * One entry for each onInitialized call: the manager's simple class name, plus "+" if it was
     * already initialised at that moment or "-" if not.
     */
    final List<String> started = Collections.synchronizedList(new ArrayList<>());
    /** Managers that were started while one of their dependencies was not yet initialised. */
    final List<String> startedEarly = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by onInitError with the exception or by onDone with "done". init clears it first so
     * that await sees only the current run's outcome.
     */
    final AtomicReference<Object> initResult = new AtomicReference<>();
    /**
     * Set by session: the fetched version, or null when the version call answered with null.
     */
    PDJVersion version;
    /**
     * csrf comes from the init answer and is sent with e-mail logins. cookie is the session cookie
     * the instance was created with.
     */
    String csrf, cookie;

    /** A fresh process: a running backend, no session cookie and nothing cached (as after logout). */
    static Harness fresh() throws Exception {
        // Starts the backend on first use and sets backend.url; later calls return the same
        // running server.
        TestBackend.start();
        // An instance left over from an earlier test is reset: its socket is closed, its media
        // cleared and its room state set back to DASHBOARD, so the next session does not start
        // inside a joined room.
        PlugDJInstance old = PlugDJInstance.getCurrent();
        if (old != null) {
            old.getWebSocket().disconnect();
            old.getMediaManager().clear();
            old.getRoomManager().setState(RoomManager.State.DASHBOARD);
        }
        // The shared BackendApi client keeps its cache and Cookie header across tests. Clearing
        // both makes the next request open a new session.
        BackendApi.INSTANCE.getClient().getCache().clear();
        BackendApi.INSTANCE.getClient().removeHeader("Cookie");
        return new Harness();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static PlugDJInstance app() {
        return PlugDJInstance.getCurrent();
    }

    /**
     * Fails after a 15 s deadline. Each round idles the main looper and sleeps 10 ms; without the
     * idle, results posted to the main thread would never arrive. An interrupt becomes an
     * AssertionError.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null means still pending, so every callback that feeds this must store a non-null value.
     */
    static <T> T await(String what, AtomicReference<T> ref) {
        waitFor(what, () -> ref.get() != null);
        return ref.get();
    }

    /** InitActivity.onCreate: version check, then InitManager.SessionHelper.fetchSession and onInitData. */
    Harness session(String storedCookie) {
        AtomicReference<Object> v = new AtomicReference<>();
        // The result goes to the first callback and an error to the second. A null result is
        // stored as "none", because await treats null as no answer yet and would time out.
        new InitManager.SessionHelper().fetchVersion("Android", r -> v.set(r == null ? "none" : r), v::set);
        Object got = await("version", v);
        if (got instanceof Exception) throw new AssertionError((Exception) got);
        version = got instanceof PDJVersion ? (PDJVersion) got : null;
        // The stored cookie is used unless onCookie replaces it before onInitData builds the
        // instance.
        cookie = storedCookie;
        AtomicReference<Object> done = new AtomicReference<>();
        new InitManager.SessionHelper().fetchSession(storedCookie, new InitManager.SessionCallback() {
            @Override
            public void onCookie(String c) {
                // A new session cookie is saved to the account prefs with loggedIn reset to false.
                // It is also kept in the field, so the instance built in onInitData uses it.
                cookie = c;
                PlugDJInstance.putAccountValue(context(), "cookie", c);
                PlugDJInstance.putAccountFlag(context(), "loggedIn", false);
            }

            @Override
            public void onInitData(String c, String socket, long serverTime) throws java.io.IOException {
                // The instance gets the socket token from the init answer. setLastActivityTime is
                // passed local time minus serverTime. The csrf is kept for later logins.
                PlugDJ pdj = PlugDJInstance.getOrCreate(context(), cookie);
                pdj.setSessionToken(socket);
                pdj.setLastActivityTime(System.currentTimeMillis() - serverTime);
                csrf = c;
                done.set(pdj);
            }

            @Override
            public void onSessionError(Exception e) {
                done.set(e);
            }
        });
        // Holds either the PlugDJ instance or the session error; an error fails the test here.
        Object r = await("session", done);
        if (r instanceof Exception) throw new AssertionError((Exception) r);
        return this;
    }

    /** LoginFragment: e-mail login; returns the error, or null on success. */
    Exception loginEmail(String email, String password) {
        AtomicReference<Object> r = new AtomicReference<>();
        // Sends whatever csrf the harness holds, so a test can overwrite h.csrf to send a
        // different one.
        app().getLoginManager().loginEmail(email, password, csrf, callback(r));
        Object got = await("login", r);
        // Any result that is not an exception is the LoginType of a success, reported as null.
        return got instanceof Exception ? (Exception) got : null;
    }

    /**
     * Success stores the LoginType and failure the exception in the same reference, so callers
     * tell them apart with instanceof.
     */
    static LoginManager.LoginCallback callback(AtomicReference<Object> r) {
        return new LoginManager.LoginCallback() {
            @Override
            public void onSuccess(LoginManager.LoginType type) {
                r.set(type);
            }

            @Override
            public void onError(Exception e, LoginManager.LoginType type) {
                r.set(e);
            }
        };
    }

    /** InitActivity.updateFeedbackPrefs: a full init on the executor; returns the error or null. */
    Exception init() {
        initResult.set(null);
        // init runs on PlugDJ's executor while this thread pumps the main looper in await. This
        // harness is the listener, so onInitError or onDone ends the wait.
        PlugDJ.getExecutorService().execute(() -> app().getInitManager().init(true, this, null, new ChatImagesListener()));
        Object r = await("init", initResult);
        return r instanceof Exception ? (Exception) r : null;
    }

    /** Session, e-mail login and full init, each expected to succeed. */
    static Harness signedIn(String email, String password) throws Exception {
        Harness h = fresh().session(null);
        assertNull(h.loginEmail(email, password));
        assertNull(h.init());
        // The socket connects after init, so tests wait for CONNECTED before they rely on socket
        // traffic.
        waitFor("socket", () -> app().getWebSocket().getState() == WebSocketClient.State.CONNECTED);
        return h;
    }

    /** CommunitiesFragment: search by name, then join the room found. */
    static void join(String slug) {
        AtomicReference<PDJRoom> room = new AtomicReference<>();
        // Keeps only a search result whose slug matches exactly; if none matches, the await below
        // times out.
        app().getRoomManager().searchMedia(slug, 20, 1, result -> {
            for (PDJRoom r : result.data) if (r.getSlug().equals(slug)) room.set(r);
        });
        // CommunityActivity hands the joined state to the socket listeners and marks it ready, so
        // that socket events are handled.
        AppEventManager.AppEventListener ready = (pdj, e, data) -> {
            pdj.getSessionManager().dispatch(null, ((RoomStateEvent) e).getState());
            ((RoomStateEvent) e).getState().setReady(true);
        };
        // Registered before join so that the join's RoomStateEvent is caught. It is removed once
        // the room is JOINED, so a later join in the same test registers a fresh one.
        app().getConnectionManager().register(ready, RoomStateEvent.class);
        app().getRoomManager().join(await("room " + slug, room));
        waitFor("joined " + slug, () -> app().getRoomManager().getState() == RoomManager.State.JOINED);
        app().getConnectionManager().unregister(ready);
    }

    @Override
    public void onInitialized(PlugDJ plugDJ, ManagerInitializer manager) {
        started.add(manager.getClass().getSimpleName() + (manager.isInitialized() ? "+" : "-"));
        // For a manager reported while not yet initialised, every declared dependency that is also
        // uninitialised is logged as "Manager before Dependency".
        if (!manager.isInitialized()) {
            for (Class<? extends ManagerInitializer> d : manager.getDependencies()) {
                ManagerInitializer dependency = plugDJ.getManager(d);
                if (!dependency.isInitialized()) startedEarly.add(manager.getClass().getSimpleName() + " before " + d.getSimpleName());
            }
        }
    }

    @Override
    public void onInitError(Exception exception) {
        initResult.set(exception);
    }

    @Override
    public void onDone() {
        initResult.set("done");
    }

    /** Records app events of the given classes, as a screen registers for them. */
    static final class Events implements AppEventManager.AppEventListener {
        /**
         * Listeners add events from other threads. find locks the list while iterating, which a
         * synchronized list requires.
         */
        final List<AppEvent> seen = Collections.synchronizedList(new ArrayList<>());

        @SafeVarargs
        static Events on(Class<? extends AppEvent>... types) {
            Events e = new Events();
            app().getConnectionManager().register(e, types);
            return e;
        }

        @Override
        public void onAppEvent(PlugDJ plugDJ, AppEvent event, Object data) {
            seen.add(event);
        }

        @SuppressWarnings("unchecked")
        <T extends AppEvent> T first(Class<T> type) {
            // Waits up to 15 s for an event of that type, then returns the earliest one recorded;
            // find returns null while none has arrived.
            waitFor(type.getSimpleName(), () -> find(type) != null);
            return find(type);
        }

        @SuppressWarnings("unchecked")
        <T extends AppEvent> T find(Class<T> type) {
            synchronized (seen) {
                for (AppEvent e : seen) if (type.isInstance(e)) return (T) e;
            }
            return null;
        }
    }

    /** Another user on another device: plain requests to the backend under its own session. */
    public static final class OtherDevice {
        /** The backend's init answer (csrf "c", socket address "s"). */
        public final JsonObject init;
        /**
         * Only the name=value part of the Set-Cookie header, cut at the first ';', and sent back
         * on every call.
         */
        private final String cookie;

        public OtherDevice(String email, String password) throws Exception {
            // The init request carries no cookie, so the backend opens a new session. The login
            // then uses that session's csrf from "c".
            HttpURLConnection c = open("GET", "_/mobile/init", null, null);
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            init = data(c).get(0).getAsJsonObject();
            call("POST", "_/auth/login", "{\"csrf\":\"" + init.get("c").getAsString() + "\",\"email\":\"" + email
                    + "\",\"password\":\"" + password + "\"}");
        }

        /** A request that must succeed; returns the data of the answer. */
        public JsonArray call(String method, String path, String body) throws Exception {
            HttpURLConnection c = open(method, path, body, cookie);
            // Any status other than 200 fails the test with the method, path and code.
            if (c.getResponseCode() != 200) fail(method + " " + path + ": " + c.getResponseCode());
            return data(c);
        }

        private static JsonArray data(HttpURLConnection c) throws Exception {
            // Reads the whole answer as UTF-8 JSON and returns its "data" array.
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data");
        }

        private static HttpURLConnection open(String method, String path, String body, String cookie) throws Exception {
            // Builds the URL from the same backend the app uses, starting it if it is not already
            // running.
            HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.start().baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            // Only a request with a body sets the JSON content type and output mode and writes the
            // body. A request without a body is sent when its response is first read.
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            return c;
        }
    }
}
