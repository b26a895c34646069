// Stand-in for the app's backend, written from the app's calls: the REST routes under _/ with the
// {"status","data":[...],"meta"} envelope, sessions, accounts, rooms, the booth and DJ rotation,
// chat, moderation, friends, ignores, playlists, profiles and inventory, and the websocket events
// each change sends. All state is in memory, loaded from seed.json at start.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {

    /** Setting shared with the app: the AES key of the e-mail signup payload. */
    static final String SIGNUP_KEY_PROPERTY = "backend.signupKey";
    static final String SIGNUP_KEY_DEFAULT = "YOUR_SIGNUP_ENCRYPTION_KEY";

    static final int RDJ = 1000, BOUNCER = 2000, MANAGER = 3000, COHOST = 4000, HOST = 5000;

    static final class Media {
        int id, format, duration;
        String title, author, cid, image;
    }

    static final class Playlist {
        int id;
        String name;
        boolean active;
        final List<Media> media = new ArrayList<>();
    }

    static final class User {
        int id, level = 1, gRole, sub, pp, xp;
        String username, email, salt, hash, avatarID = "base01", badge = "", blurb = "", language = "en", fbId;
        boolean silver;
        Date joined = new Date();
        final List<Playlist> playlists = new ArrayList<>();
        final Set<Integer> friends = new LinkedHashSet<>(), ignores = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
        final Map<Integer, Date> invites = new LinkedHashMap<>(); // who asked me -> when
        final Set<String> avatars = new LinkedHashSet<>(), badges = new LinkedHashSet<>();
        final Deque<JsonObject> history = new ArrayDeque<>();
    }

    /** A room ban, booth ban or mute. until = ms since epoch, Long.MAX_VALUE for ever. */
    static final class Sanction {
        int id, reason;
        String username, moderator, duration;
        Date at = new Date();
        long until;
    }

    static final class Playback {
        String historyID;
        Media media;
        int playlistID, dj;
        Date start;
        final Map<Integer, Integer> votes = new LinkedHashMap<>(), grabs = new LinkedHashMap<>();
    }

    static final class Room {
        int id, hostID, minChatLevel, capacity = 5000;
        String slug, name, description = "", welcome = "";
        boolean nsfw, locked, cycle = true;
        int currentDJ;
        final List<Integer> waiting = new ArrayList<>();
        final Set<Integer> users = new LinkedHashSet<>();
        final Map<Integer, Integer> roles = new LinkedHashMap<>();
        final Map<Integer, Sanction> bans = new LinkedHashMap<>(), boothBans = new LinkedHashMap<>(), mutes = new LinkedHashMap<>();
        final Deque<JsonObject> chat = new ArrayDeque<>();
        Playback playback;
        ScheduledFuture<?> timer;
    }

    static final class Session {
        String id, csrf, token, room;
        int uid;
        long joined;
        boolean guest;
        WebSocket ws;
    }

    private final Server server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    final JsonObject seed;
    final List<Media> catalog = new ArrayList<>();
    private int nextUser = 1, nextRoom = 1, nextPlaylist = 1, nextMedia = 1, chatSeq;

    Backend(Server server) {
        this.server = server;
        seed = JsonParser.parseReader(new InputStreamReader(
                Backend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("catalog")) catalog.add(media(e.getAsJsonObject(), false));
        for (JsonElement e : seed.getAsJsonArray("users")) loadUser(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("rooms")) loadRoom(e.getAsJsonObject());
    }

    // ------------------------------------------------------------------ seed

    private Media media(JsonObject o, boolean newId) {
        Media m = new Media();
        m.id = newId ? nextMedia++ : 0;
        m.title = str(o, "title", "");
        m.author = str(o, "author", "");
        m.format = (int) num(o, "format", 1);
        m.cid = str(o, "cid", "");
        m.duration = (int) num(o, "duration", 0);
        String image = str(o, "image", "");
        m.image = image.isEmpty() ? "thumbs/" + m.cid + ".png" : image;
        return m;
    }

    private Media copy(Media src) {
        Media m = new Media();
        m.id = nextMedia++;
        m.title = src.title;
        m.author = src.author;
        m.format = src.format;
        m.cid = src.cid;
        m.duration = src.duration;
        m.image = src.image;
        return m;
    }

    private void loadUser(JsonObject o) {
        User u = newUser(str(o, "username", null), str(o, "email", null), str(o, "password", null));
        u.level = (int) num(o, "level", 1);
        u.gRole = (int) num(o, "gRole", 0);
        u.sub = (int) num(o, "sub", 0);
        u.silver = o.has("silver") && o.get("silver").getAsBoolean();
        u.pp = (int) num(o, "pp", 0);
        u.xp = (int) num(o, "xp", 0);
        u.blurb = str(o, "blurb", "");
        try {
            if (o.has("joined")) u.joined = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(o.get("joined").getAsString());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("seed: bad joined date of " + u.username, e);
        }
        u.fbId = str(o, "facebookId", null);
        u.avatarID = str(o, "avatarID", u.avatarID);
        u.badge = str(o, "badge", u.badge);
        if (o.has("avatars")) for (JsonElement e : o.getAsJsonArray("avatars")) u.avatars.add(e.getAsString());
        if (o.has("badges")) for (JsonElement e : o.getAsJsonArray("badges")) u.badges.add(e.getAsString());
        if (o.has("playlists")) {
            for (JsonElement pe : o.getAsJsonArray("playlists")) {
                JsonObject po = pe.getAsJsonObject();
                Playlist p = newPlaylist(u, str(po, "name", "Playlist"));
                for (JsonElement me : po.getAsJsonArray("media")) {
                    Media m = find(me.getAsString());
                    if (m != null) p.media.add(copy(m));
                }
                if (po.has("active") && po.get("active").getAsBoolean()) activate(u, p);
            }
        }
        if (o.has("friends")) {
            for (JsonElement e : o.getAsJsonArray("friends")) {
                User f = users.get(e.getAsInt());
                if (f != null) {
                    u.friends.add(f.id);
                    f.friends.add(u.id);
                }
            }
        }
    }

    private Media find(String cid) {
        for (Media m : catalog) if (m.cid.equals(cid)) return m;
        return null;
    }

    private void loadRoom(JsonObject o) {
        Room r = new Room();
        r.id = nextRoom++;
        r.slug = str(o, "slug", "room-" + r.id);
        r.name = str(o, "name", r.slug);
        r.description = str(o, "description", "");
        r.welcome = str(o, "welcome", "");
        r.hostID = (int) num(o, "hostID", 1);
        r.minChatLevel = (int) num(o, "minChatLevel", 1);
        r.nsfw = o.has("nsfw") && o.get("nsfw").getAsBoolean();
        if (o.has("staff")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("staff").entrySet())
            r.roles.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
        rooms.put(r.slug.toLowerCase(Locale.ROOT), r);
        // Seed users already in the room (without a session), and those queued to DJ.
        if (o.has("present")) for (JsonElement e : o.getAsJsonArray("present")) r.users.add(e.getAsInt());
        if (o.has("booth")) for (JsonElement e : o.getAsJsonArray("booth")) addToBooth(r, e.getAsInt());
        if (o.has("chat")) for (JsonElement e : o.getAsJsonArray("chat")) {
            JsonObject c = e.getAsJsonObject();
            say(r, users.get(c.get("uid").getAsInt()), c.get("message").getAsString());
        }
    }

    private User newUser(String username, String email, String password) {
        User u = new User();
        u.id = nextUser++;
        u.username = username == null ? "NEWUSER-" + u.id : username;
        u.email = email;
        if (password != null) setPassword(u, password);
        for (JsonElement e : seed.getAsJsonArray("avatars")) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("free") && a.get("free").getAsBoolean()) u.avatars.add(a.get("id").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            if (b.has("free") && b.get("free").getAsBoolean()) u.badges.add(b.get("id").getAsString());
        }
        users.put(u.id, u);
        return u;
    }

    private Playlist newPlaylist(User u, String name) {
        Playlist p = new Playlist();
        p.id = nextPlaylist++;
        p.name = name;
        u.playlists.add(p);
        if (u.playlists.size() == 1) p.active = true;
        return p;
    }

    private void setPassword(User u, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.hash = sha256(u.salt + password);
    }

    synchronized List<String> roomSlugs() {
        List<String> slugs = new ArrayList<>();
        for (Room r : rooms.values()) slugs.add(r.slug);
        return slugs;
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Numbers may arrive as numbers or as quoted text (the client fills "{x}" templates). */
    static double num(JsonObject o, String k, double def) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            throw new Server.Fail(400, "requestError", "Bad value for " + k);
        }
    }

    static int need(JsonObject o, String k) {
        if (!o.has(k) || o.get(k).isJsonNull()) throw new Server.Fail(400, "requestError", "Missing " + k);
        return (int) num(o, k, 0);
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) throw new Server.Fail(400, "requestError", "Missing " + k);
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : Boolean.parseBoolean(e.getAsString());
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    private static Server.Fail fail(int code, String status, String message) {
        return new Server.Fail(code, status, message);
    }

    private String url(String path) {
        return path.startsWith("http") ? path : server.baseUrl() + path;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static JsonArray ids(Collection<Integer> ids) {
        JsonArray a = new JsonArray();
        for (int i : ids) a.add(i);
        return a;
    }

    // ------------------------------------------------------------------ JSON views

    JsonObject mediaJson(Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("title", m.title);
        o.addProperty("author", m.author);
        o.addProperty("format", m.format);
        o.addProperty("cid", m.cid);
        o.addProperty("duration", m.duration);
        o.addProperty("image", url(m.image));
        return o;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("avatarID", u.avatarID);
        o.addProperty("badge", u.badge);
        o.addProperty("gRole", u.gRole);
        o.addProperty("guest", false);
        o.addProperty("joined", date(u.joined));
        o.addProperty("language", u.language);
        o.addProperty("level", u.level);
        o.addProperty("silver", u.silver);
        o.addProperty("slug", u.username.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
        o.addProperty("sub", u.sub);
        return o;
    }

    private JsonObject roomUserJson(User u, Room r) {
        JsonObject o = userJson(u);
        o.addProperty("role", roomRole(r, u.id));
        return o;
    }

    private JsonObject meJson(Session s) {
        User u = s.guest ? new User() : users.get(s.uid);
        if (s.guest) {
            u.username = "Guest";
            u.level = 0;
        }
        JsonObject o = userJson(u);
        o.addProperty("guest", s.guest);
        o.addProperty("blurb", u.blurb);
        o.addProperty("pp", u.pp);
        o.addProperty("xp", u.xp);
        o.add("settings", settings());
        return o;
    }

    private static JsonObject settings() {
        JsonObject o = new JsonObject();
        o.addProperty("chatImages", true);
        o.addProperty("notifyFriendJoin", true);
        return o;
    }

    private JsonObject playlistJson(Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("active", p.active);
        o.addProperty("count", p.media.size());
        return o;
    }

    private JsonArray mediaList(Playlist p) {
        JsonArray a = new JsonArray();
        for (Media m : p.media) a.add(mediaJson(m));
        return a;
    }

    private int population(Room r) {
        return r.users.size();
    }

    private int guests(Room r) {
        int n = 0;
        for (Session s : sessions.values()) if (s.guest && r.slug.equals(s.room)) n++;
        return n;
    }

    private JsonObject roomJson(Room r, User viewer) {
        JsonObject o = new JsonObject();
        Media m = r.playback == null ? null : r.playback.media;
        User dj = users.get(r.currentDJ);
        User host = users.get(r.hostID);
        o.addProperty("capacity", r.capacity);
        o.addProperty("cid", m == null ? "" : m.cid);
        o.addProperty("dj", dj == null ? "" : dj.username);
        o.addProperty("favorite", viewer != null && viewer.favorites.contains(r.id));
        if (m == null) o.add("format", JsonNull.INSTANCE);
        else o.addProperty("format", m.format);
        o.addProperty("guests", guests(r));
        o.addProperty("host", host == null ? "" : host.username);
        o.addProperty("id", r.id);
        o.addProperty("image", m == null ? url("images/room.png") : url(m.image));
        o.addProperty("media", m == null ? "" : m.author + " - " + m.title);
        o.addProperty("name", r.name);
        o.addProperty("nsfw", r.nsfw);
        o.addProperty("population", population(r));
        o.addProperty("slug", r.slug);
        return o;
    }

    private JsonObject stateJson(Room r, Session s) {
        User viewer = users.get(s.uid);
        JsonObject booth = new JsonObject();
        booth.addProperty("currentDJ", r.currentDJ);
        booth.addProperty("isLocked", r.locked);
        booth.addProperty("shouldCycle", r.cycle);
        booth.add("waitingDJs", ids(r.waiting));
        JsonObject meta = new JsonObject();
        User host = users.get(r.hostID);
        meta.addProperty("description", r.description);
        meta.addProperty("guests", guests(r));
        meta.addProperty("hostID", r.hostID);
        meta.addProperty("hostName", host == null ? "" : host.username);
        meta.addProperty("favorite", viewer != null && viewer.favorites.contains(r.id));
        meta.addProperty("name", r.name);
        meta.addProperty("population", population(r));
        meta.addProperty("slug", r.slug);
        meta.addProperty("welcome", r.welcome);
        meta.addProperty("id", r.id);
        meta.addProperty("minChatLevel", r.minChatLevel);
        JsonObject mutes = new JsonObject();
        long now = System.currentTimeMillis();
        for (Sanction m : r.mutes.values()) if (m.until > now) mutes.addProperty(String.valueOf(m.id), (m.until - now) / 1000);
        JsonObject votes = new JsonObject(), grabs = new JsonObject();
        // An empty booth is an empty playback (no media), as the app's advance event keeps it.
        JsonObject playback = new JsonObject();
        if (r.playback != null) {
            for (Map.Entry<Integer, Integer> e : r.playback.votes.entrySet()) votes.addProperty(String.valueOf(e.getKey()), e.getValue());
            for (Map.Entry<Integer, Integer> e : r.playback.grabs.entrySet()) grabs.addProperty(String.valueOf(e.getKey()), e.getValue());
            playback.addProperty("historyID", r.playback.historyID);
            playback.add("media", mediaJson(r.playback.media));
            playback.addProperty("playlistID", r.playback.playlistID);
            playback.addProperty("startTime", date(r.playback.start));
        }
        JsonArray list = new JsonArray();
        for (int id : r.users) list.add(roomUserJson(users.get(id), r));
        JsonObject o = new JsonObject();
        o.add("booth", booth);
        o.add("grabs", grabs);
        o.add("meta", meta);
        o.add("mutes", mutes);
        o.add("playback", playback);
        o.addProperty("role", viewer == null ? 0 : roomRole(r, viewer.id));
        o.add("users", list);
        o.add("staff", new JsonArray());
        o.add("votes", votes);
        return o;
    }

    // ------------------------------------------------------------------ sessions and events

    private Session session(Server.Req q, boolean create) {
        String id = q.cookie("session");
        Session s = id == null ? null : sessions.get(id);
        if (s == null && (create || id != null)) {
            s = new Session();
            // A cookie this server does not know (e.g. after a restart) starts an empty session.
            s.id = id != null && id.matches("[0-9a-f]{32}") ? id : token();
            s.csrf = token();
            sessions.put(s.id, s);
        }
        return s;
    }

    private User user(Session s) {
        User u = s == null ? null : users.get(s.uid);
        if (u == null) throw fail(401, "notAuthorized", "Not logged in");
        return u;
    }

    private Room room(Session s) {
        Room r = s == null || s.room == null ? null : rooms.get(s.room.toLowerCase(Locale.ROOT));
        if (r == null) throw fail(403, "forbidden", "Not in a room");
        return r;
    }

    int roomRole(Room r, int uid) {
        if (uid == r.hostID) return HOST;
        return r.roles.getOrDefault(uid, 0);
    }

    /** Room role used for permission checks; site staff act as managers everywhere. */
    private int power(Room r, User u) {
        return Math.max(roomRole(r, u.id), u.gRole >= 3000 ? MANAGER : 0);
    }

    private void require(Room r, User u, int role) {
        if (power(r, u) < role) throw fail(403, "permissionError", "Not allowed");
    }

    private void outranks(Room r, User mod, int target) {
        if (power(r, mod) <= roomRole(r, target)) throw fail(403, "permissionError", "Not allowed on this user");
    }

    private void toRoom(Room r, String event, JsonElement p) {
        String f = Server.frame(event, p, r.slug);
        for (Session s : sessions.values()) if (r.slug.equals(s.room)) server.send(s.ws, f);
    }

    private void toUser(int uid, String event, JsonElement p, String slug) {
        for (Session s : sessions.values()) {
            if (s.uid == uid && !s.guest) server.send(s.ws, Server.frame(event, p, slug != null ? slug : s.room != null ? s.room : "dashboard"));
        }
    }

    private boolean online(int uid) {
        for (Session s : sessions.values()) if (s.uid == uid && !s.guest && s.ws != null && s.ws.isOpen()) return true;
        return false;
    }

    private String roomOf(int uid) {
        // where the user went last (a join or a leave), of all their sessions
        Session last = null;
        for (Session s : sessions.values()) if (s.uid == uid && !s.guest && s.joined > 0 && (last == null || s.joined > last.joined)) last = s;
        return last == null ? null : last.room;
    }

    synchronized boolean socketAuth(WebSocket ws, String token) {
        for (Session s : sessions.values()) {
            if (token.equals(s.token)) {
                s.ws = ws;
                return true;
            }
        }
        return false;
    }

    synchronized void socketClosed(WebSocket ws) {
        for (Session s : sessions.values()) if (s.ws == ws) s.ws = null;
    }

    synchronized void socketChat(WebSocket ws, String text) {
        Session s = null;
        for (Session x : sessions.values()) if (x.ws == ws) s = x;
        if (s == null || s.guest || s.room == null || text.trim().isEmpty()) return;
        User u = users.get(s.uid);
        Room r = rooms.get(s.room.toLowerCase(Locale.ROOT));
        if (u == null || r == null) return;
        Sanction mute = r.mutes.get(u.id);
        if (mute != null && mute.until > System.currentTimeMillis()) return;
        if (u.level < r.minChatLevel && power(r, u) == 0) return;
        toRoom(r, "chat", say(r, u, text));
    }

    /** Keeps a chat line in the room's history (last 50) and returns its event payload. */
    private JsonObject say(Room r, User u, String text) {
        JsonObject c = new JsonObject();
        c.addProperty("cid", u.id + "-" + System.currentTimeMillis() + "-" + (++chatSeq));
        // Chat text goes out HTML-escaped; the app's string adapter turns &amp; and &lt; back.
        c.addProperty("message", cut(text, 256).replace("&", "&amp;").replace("<", "&lt;"));
        c.addProperty("sub", u.sub);
        c.addProperty("uid", u.id);
        c.addProperty("un", u.username);
        r.chat.addLast(c);
        while (r.chat.size() > 50) r.chat.removeFirst();
        return c;
    }

    // ------------------------------------------------------------------ REST

    private Matcher match;

    private boolean on(String method, String want, String route, String pattern) {
        if (!method.equals(want)) return false;
        Matcher m = Pattern.compile(pattern).matcher(route);
        if (!m.matches()) return false;
        match = m;
        return true;
    }

    private int g(int i) {
        try {
            return Integer.parseInt(match.group(i));
        } catch (NumberFormatException e) {
            throw fail(400, "requestError", "Bad id");
        }
    }

    synchronized Server.Res rest(Server.Req q, String route) {
        while (route.endsWith("/")) route = route.substring(0, route.length() - 1);
        String M = q.method;
        Session s = session(q, route.equals("mobile/init"));
        JsonObject meta = new JsonObject();
        JsonArray data = route(q, M, route, s, meta);
        JsonObject env = new JsonObject();
        env.addProperty("status", "ok");
        env.add("data", data);
        env.add("meta", meta);
        Server.Res res = Server.Res.text(200, "application/json; charset=utf-8", env.toString());
        if (s != null) res.headers.add(new String[]{"Set-Cookie", "session=" + s.id + "; Path=/; HttpOnly"});
        return res;
    }

    private JsonArray route(Server.Req q, String M, String route, Session s, JsonObject meta) {
        // ---- session, versions, assets
        if (on(M, "GET", route, "mobile/init")) {
            JsonObject o = new JsonObject();
            o.addProperty("c", s.csrf);
            o.addProperty("s", server.socketUrl());
            o.addProperty("t", date(new Date()));
            return arr(o);
        }
        if (on(M, "GET", route, "mobile/versions")) {
            JsonArray a = new JsonArray();
            // Setting stubserver.versions (a JSON array like the seed's) answers other versions.
            String set = System.getProperty("stubserver.versions");
            for (JsonElement e : set != null ? JsonParser.parseString(set).getAsJsonArray() : seed.getAsJsonArray("versions")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                if (!v.has("lastUpdate")) v.addProperty("lastUpdate", date(new Date(0)));
                a.add(v);
            }
            return a;
        }
        if (on(M, "GET", route, "mobile/assets")) return arr(Hosts.assetMap(this, server));
        if (on(M, "GET", route, "mobile/guest")) {
            if (s == null) throw fail(401, "notAuthorized", "No session");
            if (s.guest) throw fail(400, "alreadyGuest", "Already a guest");
            leaveRoom(s);
            s.uid = 0;
            s.guest = true;
            return new JsonArray();
        }
        // ---- accounts
        if (on(M, "POST", route, "auth/login")) {
            JsonObject b = q.json();
            checkCsrf(s, b);
            String email = str(b, "email", "");
            for (User u : users.values()) {
                if (u.email != null && u.email.equalsIgnoreCase(email.trim()) && u.hash != null
                        && u.hash.equals(sha256(u.salt + str(b, "password", "")))) {
                    login(s, u);
                    return new JsonArray();
                }
            }
            throw fail(401, "badLogin", "Invalid e-mail or password");
        }
        if (on(M, "POST", route, "auth/facebook")) {
            JsonObject b = q.json();
            checkCsrf(s, b);
            String fb = str(b, "userID", ""), tokenText = str(b, "accessToken", "");
            // The sign-in service itself is not rebuilt: a token and an account id must be given.
            if (fb.isEmpty() || tokenText.isEmpty() || fb.startsWith("{") || tokenText.startsWith("{"))
                throw fail(400, "requestError", "Facebook token and id required");
            User found = null;
            for (User u : users.values()) if (fb.equals(u.fbId)) found = u;
            if (found == null) {
                found = newUser(null, null, null);
                found.fbId = fb;
            }
            login(s, found);
            return new JsonArray();
        }
        if (on(M, "POST", route, "users/mobilesignup")) {
            if (s == null) throw fail(401, "notAuthorized", "No session");
            JsonObject form;
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                // Same key as the app's AesCipher: the SHA-256 digest of the shared key text.
                byte[] key = MessageDigest.getInstance("SHA-256").digest(signupKey().getBytes(StandardCharsets.UTF_8));
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] plain = c.doFinal(Base64.getMimeDecoder().decode(str(q.json(), "data", "")));
                form = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Server.Fail f) {
                throw f;
            } catch (Exception e) {
                throw fail(400, "requestError", "Signup data could not be read");
            }
            String email = str(form, "email", "").trim(), password = str(form, "password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "requestError", "Invalid e-mail");
            if (password.length() < 6) throw fail(400, "requestError", "Password too short");
            for (User u : users.values())
                if (email.equalsIgnoreCase(u.email)) throw fail(400, "requestError", "E-mail already in use");
            // The app sends a placeholder name; the account is named later through users/signup/username.
            User u = newUser(null, email, password);
            login(s, u);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "auth/session")) {
            if (s != null) {
                leaveRoom(s);
                s.uid = 0;
                s.guest = false;
                s.token = null;
            }
            return new JsonArray();
        }
        if (on(M, "GET", route, "auth/token")) {
            if (s == null || (s.uid == 0 && !s.guest)) throw fail(401, "notAuthorized", "Not logged in");
            s.token = token();
            return arr(new JsonPrimitive(s.token));
        }
        if (on(M, "POST", route, "auth/socket")) {
            // The app tells this right after opening the socket, before its auth frame is read.
            if (s == null || s.token == null) throw fail(400, "requestError", "No socket for this session");
            return new JsonArray();
        }
        if (on(M, "GET", route, "users/validate/(.*)")) {
            String name = match.group(1);
            checkName(name);
            if (nameTaken(name, 0)) throw fail(403, "forbidden", "Username taken");
            return new JsonArray();
        }
        if (on(M, "PUT", route, "users/signup/username")) {
            User u = user(s);
            String name = str(q.json(), "username", "");
            checkName(name);
            if (nameTaken(name, u.id)) throw fail(403, "forbidden", "Username taken");
            u.username = name;
            userUpdate(u, "username", new JsonPrimitive(name));
            return new JsonArray();
        }
        if (on(M, "GET", route, "users/me")) {
            if (s == null || (s.uid == 0 && !s.guest)) throw fail(401, "notAuthorized", "Not logged in");
            return arr(meJson(s));
        }
        if (on(M, "GET", route, "users/(\\d+)")) {
            User u = users.get(g(1));
            if (u == null) throw fail(404, "notFound", "No such user");
            return arr(userJson(u));
        }
        if (on(M, "PUT", route, "users/avatar")) {
            User u = user(s);
            String id = str(q.json(), "id", "");
            if (!u.avatars.contains(id)) throw fail(403, "permissionError", "Avatar not owned");
            u.avatarID = id;
            userUpdate(u, "avatarID", new JsonPrimitive(id));
            return new JsonArray();
        }
        if (on(M, "PUT", route, "users/badge")) {
            User u = user(s);
            String id = str(q.json(), "id", "");
            if (!id.isEmpty() && !u.badges.contains(id)) throw fail(403, "permissionError", "Badge not owned");
            u.badge = id;
            userUpdate(u, "badge", new JsonPrimitive(id));
            return new JsonArray();
        }
        if (on(M, "GET", route, "store/inventory/(avatars|badges)")) {
            User u = user(s);
            Set<String> owned = match.group(1).equals("avatars") ? u.avatars : u.badges;
            JsonArray a = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray(match.group(1))) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("free");
                if (owned.contains(o.get("id").getAsString())) a.add(o);
            }
            return a;
        }
        if (on(M, "GET", route, "profile/(\\d+)")) return arr(profile(g(1)));
        // ---- rooms
        if (on(M, "GET", route, "rooms") || on(M, "GET", route, "rooms/favorites")) {
            User viewer = s == null ? null : users.get(s.uid);
            boolean favs = route.endsWith("favorites");
            if (favs && viewer == null) throw fail(401, "notAuthorized", "Not logged in");
            String text = q.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            List<Room> found = new ArrayList<>();
            for (Room r : rooms.values()) {
                if (favs && !viewer.favorites.contains(r.id)) continue;
                if (text.isEmpty() || r.name.toLowerCase(Locale.ROOT).contains(text) || r.slug.contains(text)) found.add(r);
            }
            found.sort((a, b) -> population(b) != population(a) ? population(b) - population(a) : a.id - b.id);
            int limit = Math.max(1, Math.min(100, intQuery(q, "limit", 50)));
            int page = Math.max(1, intQuery(q, "page", 1));
            JsonArray a = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) a.add(roomJson(found.get(i), viewer));
            meta.addProperty("total", found.size());
            return a;
        }
        if (on(M, "POST", route, "rooms/favorites")) {
            User u = user(s);
            int id = need(q.json(), "id");
            if (roomById(id) == null) throw fail(404, "notFound", "No such room");
            u.favorites.add(id);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "rooms/favorites/(\\d+)")) {
            user(s).favorites.remove(g(1));
            return new JsonArray();
        }
        if (on(M, "POST", route, "rooms/join")) {
            if (s == null || (s.uid == 0 && !s.guest)) throw fail(401, "notAuthorized", "Not logged in");
            String slug = str(q.json(), "slug", "");
            if (slug.equalsIgnoreCase("dashboard")) {
                leaveRoom(s);
                return new JsonArray();
            }
            Room r = rooms.get(slug.toLowerCase(Locale.ROOT));
            if (r == null) throw fail(404, "notFound", "No such room");
            joinRoom(s, r);
            return new JsonArray();
        }
        if (on(M, "GET", route, "rooms/state")) return arr(stateJson(room(s), s));
        if (on(M, "POST", route, "rooms/update")) {
            User u = user(s);
            Room r = room(s);
            JsonObject b = q.json();
            JsonObject ev = new JsonObject();
            if (b.has("name")) {
                require(r, u, COHOST);
                String name = str(b, "name", "").trim();
                if (name.isEmpty() || name.length() > 50) throw fail(400, "requestError", "Bad name");
                r.name = name;
                ev.addProperty("n", name);
                ev.addProperty("u", u.id);
                toRoom(r, "roomNameUpdate", ev);
            } else if (b.has("description")) {
                require(r, u, MANAGER);
                r.description = cut(str(b, "description", ""), 300);
                ev.addProperty("d", r.description);
                ev.addProperty("u", u.id);
                toRoom(r, "roomDescriptionUpdate", ev);
            } else if (b.has("welcome")) {
                require(r, u, MANAGER);
                r.welcome = cut(str(b, "welcome", ""), 300);
                ev.addProperty("w", r.welcome);
                ev.addProperty("u", u.id);
                toRoom(r, "roomWelcomeUpdate", ev);
            } else if (b.has("minChatLevel")) {
                require(r, u, MANAGER);
                int level = need(b, "minChatLevel");
                if (level < 1 || level > 3) throw fail(400, "requestError", "Level must be 1 to 3");
                r.minChatLevel = level;
                ev.addProperty("m", level);
                ev.addProperty("u", u.id);
                toRoom(r, "roomMinChatLevelUpdate", ev);
            } else {
                throw fail(400, "requestError", "Nothing to update");
            }
            return new JsonArray();
        }
        // ---- booth
        if (on(M, "POST", route, "booth")) {
            User u = user(s);
            Room r = room(s);
            if (r.currentDJ == u.id || r.waiting.contains(u.id)) throw fail(400, "requestError", "Already in the booth");
            if (r.locked && power(r, u) < BOUNCER) throw fail(403, "boothLocked", "The wait list is locked");
            checkBoothBan(r, u.id);
            if (playable(u) == null) throw fail(400, "noValidPlaylist", "No active playlist with media");
            addToBooth(r, u.id);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "booth")) {
            User u = user(s);
            Room r = room(s);
            removeFromBooth(r, u.id);
            return new JsonArray();
        }
        if (on(M, "POST", route, "booth/add")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            int id = need(q.json(), "id");
            User t = users.get(id);
            if (t == null || !r.users.contains(id)) throw fail(404, "notFound", "User not in room");
            if (r.currentDJ == id || r.waiting.contains(id)) throw fail(400, "requestError", "Already in the booth");
            checkBoothBan(r, id);
            if (playable(t) == null) throw fail(400, "noValidPlaylist", "User has no playable playlist");
            toRoom(r, "modAddDJ", mod(u, t.username));
            addToBooth(r, id);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "booth/remove/(\\d+)")) {
            User u = user(s);
            Room r = room(s);
            int id = g(1);
            if (id != u.id) {
                require(r, u, BOUNCER);
                outranks(r, u, id);
            }
            User t = users.get(id);
            if (t == null || (r.currentDJ != id && !r.waiting.contains(id))) throw fail(404, "notFound", "User not in the booth");
            JsonObject ev = mod(u, t.username);
            ev.addProperty("d", r.currentDJ == id);
            toRoom(r, "modRemoveDJ", ev);
            removeFromBooth(r, id);
            return new JsonArray();
        }
        if (on(M, "POST", route, "booth/move")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            JsonObject b = q.json();
            int id = need(b, "userID"), pos = need(b, "position");
            int old = r.waiting.indexOf(id);
            if (old < 0) throw fail(404, "notFound", "User not on the wait list");
            pos = Math.max(0, Math.min(pos, r.waiting.size() - 1));
            r.waiting.remove(old);
            r.waiting.add(pos, id);
            JsonObject ev = mod(u, null);
            ev.addProperty("u", users.get(id).username);
            ev.addProperty("o", old);
            ev.addProperty("n", pos);
            toRoom(r, "modMoveDJ", ev);
            toRoom(r, "djListUpdate", ids(r.waiting));
            return new JsonArray();
        }
        if (on(M, "PUT", route, "booth/lock")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            JsonObject b = q.json();
            r.locked = bool(b, "isLocked");
            boolean clear = b.has("removeAllDJs") && bool(b, "removeAllDJs");
            if (clear) require(r, u, MANAGER);
            JsonObject ev = mod(u, null);
            ev.addProperty("c", clear);
            ev.addProperty("f", r.locked);
            toRoom(r, "djListLocked", ev);
            if (clear) {
                r.waiting.clear();
                toRoom(r, "djListUpdate", ids(r.waiting));
            }
            return new JsonArray();
        }
        if (on(M, "PUT", route, "booth/cycle")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, MANAGER);
            r.cycle = bool(q.json(), "shouldCycle");
            JsonObject ev = mod(u, null);
            ev.addProperty("f", r.cycle);
            toRoom(r, "djListCycle", ev);
            return new JsonArray();
        }
        if (on(M, "POST", route, "booth/skip/me")) {
            User u = user(s);
            Room r = room(s);
            if (r.currentDJ != u.id) throw fail(403, "permissionError", "You are not the DJ");
            toRoom(r, "skip", new JsonPrimitive(u.id));
            advance(r);
            return new JsonArray();
        }
        if (on(M, "POST", route, "booth/skip")) {
            User u = user(s);
            Room r = room(s);
            JsonObject b = q.json();
            int id = need(b, "userID");
            if (r.playback == null || r.currentDJ != id) throw fail(400, "requestError", "That user is not playing");
            if (!r.playback.historyID.equals(str(b, "historyID", ""))) throw fail(400, "requestError", "The media already changed");
            if (id == u.id) toRoom(r, "skip", new JsonPrimitive(u.id));
            else {
                require(r, u, BOUNCER);
                toRoom(r, "modSkip", mod(u, null));
            }
            advance(r);
            return new JsonArray();
        }
        if (on(M, "GET", route, "booth/waitlistban")) {
            require(room(s), user(s), BOUNCER);
            return sanctions(room(s).boothBans, false);
        }
        if (on(M, "POST", route, "booth/waitlistban")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            JsonObject b = q.json();
            int id = need(b, "userID");
            User t = target(r, u, id);
            String d = str(b, "duration", "s");
            long minutes = "s".equals(d) ? 15 : "m".equals(d) ? 30 : "l".equals(d) ? 60 : "f".equals(d) ? -1 : -2;
            if (minutes == -2) throw fail(400, "requestError", "Bad duration");
            if (minutes == -1) require(r, u, MANAGER);
            r.boothBans.put(id, sanction(t, u, (int) num(b, "reason", 1), d, minutes));
            JsonObject ev = mod(u, t.username);
            ev.addProperty("ti", id);
            ev.addProperty("d", d);
            toRoom(r, "modWaitlistBan", ev);
            if (r.currentDJ == id || r.waiting.contains(id)) removeFromBooth(r, id);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "booth/waitlistban/(\\d+)")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, MANAGER);
            if (r.boothBans.remove(g(1)) == null) throw fail(404, "notFound", "No such booth ban");
            return new JsonArray();
        }
        // ---- votes, grabs
        if (on(M, "POST", route, "votes")) {
            User u = user(s);
            Room r = room(s);
            JsonObject b = q.json();
            int dir = (int) num(b, "direction", 0);
            if (dir != 1 && dir != -1) throw fail(400, "requestError", "Direction must be 1 or -1");
            current(r, str(b, "historyID", ""));
            if (r.currentDJ == u.id) throw fail(400, "requestError", "The DJ cannot vote");
            r.playback.votes.put(u.id, dir);
            JsonObject ev = new JsonObject();
            ev.addProperty("i", u.id);
            ev.addProperty("v", dir);
            toRoom(r, "vote", ev);
            return new JsonArray();
        }
        if (on(M, "POST", route, "grabs")) {
            User u = user(s);
            Room r = room(s);
            JsonObject b = q.json();
            current(r, str(b, "historyID", ""));
            Playlist p = playlist(u, need(b, "playlistID"));
            for (Media m : p.media)
                if (m.cid.equals(r.playback.media.cid) && m.format == r.playback.media.format)
                    throw fail(400, "requestError", "Already in that playlist");
            p.media.add(copy(r.playback.media));
            r.playback.grabs.put(u.id, 1);
            toRoom(r, "grab", new JsonPrimitive(u.id));
            return new JsonArray();
        }
        // ---- chat
        if (on(M, "GET", route, "chat/history")) {
            Room r = room(s);
            int limit = Math.max(1, Math.min(50, intQuery(q, "limit", 30)));
            List<JsonObject> all = new ArrayList<>(r.chat);
            JsonArray history = new JsonArray(), list = new JsonArray();
            Set<Integer> seen = new LinkedHashSet<>();
            for (JsonObject c : all.subList(Math.max(0, all.size() - limit), all.size())) {
                history.add(c);
                seen.add(c.get("uid").getAsInt());
            }
            for (int id : seen) if (users.containsKey(id)) list.add(userJson(users.get(id)));
            JsonObject o = new JsonObject();
            o.add("history", history);
            o.add("users", list);
            return arr(o);
        }
        if (on(M, "DELETE", route, "chat/(.+)")) {
            User u = user(s);
            Room r = room(s);
            String cid = match.group(1);
            JsonObject hit = null;
            for (JsonObject c : r.chat) if (c.get("cid").getAsString().equals(cid)) hit = c;
            if (hit == null) throw fail(404, "notFound", "No such message");
            if (hit.get("uid").getAsInt() != u.id) require(r, u, BOUNCER);
            r.chat.remove(hit);
            JsonObject ev = new JsonObject();
            ev.addProperty("c", cid);
            ev.addProperty("mi", u.id);
            toRoom(r, "chatDelete", ev);
            return new JsonArray();
        }
        // ---- moderation
        if (on(M, "GET", route, "bans")) {
            require(room(s), user(s), BOUNCER);
            return sanctions(room(s).bans, false);
        }
        if (on(M, "POST", route, "bans/add")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            JsonObject b = q.json();
            int id = need(b, "userID");
            User t = target(r, u, id);
            String d = str(b, "duration", "h");
            long minutes = "h".equals(d) ? 60 : "d".equals(d) ? 1440 : "f".equals(d) ? -1 : -2;
            if (minutes == -2) throw fail(400, "requestError", "Bad duration");
            if (minutes != 60) require(r, u, MANAGER);
            int reason = (int) num(b, "reason", 1);
            r.bans.put(id, sanction(t, u, reason, d, minutes));
            JsonObject ev = mod(u, t.username);
            ev.addProperty("d", d);
            toRoom(r, "modBan", ev);
            JsonObject ban = new JsonObject();
            ban.addProperty("r", reason);
            ban.addProperty("t", "room");
            ban.addProperty("d", d);
            for (Session x : sessions.values()) {
                if (x.uid == id && r.slug.equals(x.room)) {
                    server.send(x.ws, Server.frame("ban", ban, r.slug));
                    leaveRoom(x);
                }
            }
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "bans/(\\d+)")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, MANAGER);
            if (r.bans.remove(g(1)) == null) throw fail(404, "notFound", "No such ban");
            return new JsonArray();
        }
        if (on(M, "GET", route, "mutes")) {
            require(room(s), user(s), BOUNCER);
            return sanctions(room(s).mutes, true);
        }
        if (on(M, "POST", route, "mutes")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            JsonObject b = q.json();
            int id = need(b, "userID");
            User t = target(r, u, id);
            String d = str(b, "duration", "s");
            long minutes = "s".equals(d) ? 15 : "m".equals(d) ? 30 : "l".equals(d) ? 45 : "o".equals(d) ? 0 : -2;
            if (minutes == -2) throw fail(400, "requestError", "Bad duration");
            int reason = (int) num(b, "reason", 1);
            if (minutes == 0) r.mutes.remove(id);
            else r.mutes.put(id, sanction(t, u, reason, d, minutes));
            muteEvent(r, u, t, d, reason);
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "mutes/(\\d+)")) {
            User u = user(s);
            Room r = room(s);
            require(r, u, BOUNCER);
            Sanction m = r.mutes.remove(g(1));
            if (m == null) throw fail(404, "notFound", "No such mute");
            muteEvent(r, u, users.get(m.id), "o", m.reason);
            return new JsonArray();
        }
        if (on(M, "GET", route, "staff")) {
            Room r = room(s);
            JsonArray a = new JsonArray();
            Set<Integer> staff = new LinkedHashSet<>();
            staff.add(r.hostID);
            staff.addAll(r.roles.keySet());
            for (int id : staff) if (users.containsKey(id) && roomRole(r, id) > 0) a.add(roomUserJson(users.get(id), r));
            return a;
        }
        if (on(M, "POST", route, "staff/update")) {
            User u = user(s);
            Room r = room(s);
            JsonObject b = q.json();
            setRole(r, u, need(b, "userID"), need(b, "roleID"));
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "staff/(\\d+)")) {
            setRole(room(s), user(s), g(1), 0);
            return new JsonArray();
        }
        // ---- friends, ignores
        if (on(M, "GET", route, "friends")) {
            User u = user(s);
            JsonArray a = new JsonArray();
            for (int id : u.friends) {
                User f = users.get(id);
                JsonObject o = userJson(f);
                String room = roomOf(id);
                if (online(id) || room != null) {
                    JsonObject fr = new JsonObject();
                    Room r = room == null ? null : rooms.get(room.toLowerCase(Locale.ROOT));
                    if (r == null) {
                        fr.add("id", JsonNull.INSTANCE);
                        fr.add("name", JsonNull.INSTANCE);
                        fr.addProperty("slug", "dashboard");
                    } else {
                        fr.addProperty("id", r.id);
                        fr.addProperty("name", r.name);
                        fr.addProperty("slug", r.slug);
                    }
                    o.add("room", fr);
                } else {
                    o.add("room", JsonNull.INSTANCE);
                }
                a.add(o);
            }
            return a;
        }
        if (on(M, "POST", route, "friends")) {
            User u = user(s);
            int id = need(q.json(), "id");
            User t = users.get(id);
            if (t == null || id == u.id) throw fail(404, "notFound", "No such user");
            if (u.friends.contains(id)) throw fail(400, "requestError", "Already friends");
            if (u.invites.remove(id) != null) {
                u.friends.add(id);
                t.friends.add(u.id);
                toUser(id, "friendAccept", new JsonPrimitive(u.username), null);
            } else {
                if (t.ignores.contains(u.id)) return new JsonArray();
                t.invites.put(u.id, new Date());
                toUser(id, "friendRequest", new JsonPrimitive(u.username), null);
            }
            return new JsonArray();
        }
        if (on(M, "DELETE", route, "friends/(\\d+)")) {
            User u = user(s);
            int id = g(1);
            if (!u.friends.remove(id)) throw fail(404, "notFound", "Not a friend");
            users.get(id).friends.remove(u.id);
            return new JsonArray();
        }
        if (on(M, "GET", route, "friends/invites")) {
            User u = user(s);
            JsonArray a = new JsonArray();
            for (Map.Entry<Integer, Date> e : u.invites.entrySet()) {
                JsonObject o = userJson(users.get(e.getKey()));
                o.addProperty("timestamp", date(e.getValue()));
                o.addProperty("status", 0);
                a.add(o);
            }
            return a;
        }
        if (on(M, "PUT", route, "friends/ignore")) {
            User u = user(s);
            if (u.invites.remove(need(q.json(), "id")) == null) throw fail(404, "notFound", "No such invite");
            return new JsonArray();
        }
        if (on(M, "GET", route, "ignores")) {
            User u = user(s);
            JsonArray a = new JsonArray();
            for (int id : u.ignores) a.add(ignored(users.get(id)));
            return a;
        }
        if (on(M, "POST", route, "ignores")) {
            User u = user(s);
            int id = need(q.json(), "id");
            User t = users.get(id);
            if (t == null || id == u.id) throw fail(404, "notFound", "No such user");
            u.ignores.add(id);
            return arr(ignored(t));
        }
        if (on(M, "DELETE", route, "ignores/(\\d+)")) {
            User u = user(s);
            int id = g(1);
            if (!u.ignores.remove(id)) throw fail(404, "notFound", "Not ignored");
            return arr(ignored(users.get(id)));
        }
        // ---- playlists
        if (on(M, "GET", route, "playlists")) {
            JsonArray a = new JsonArray();
            for (Playlist p : user(s).playlists) a.add(playlistJson(p));
            return a;
        }
        if (on(M, "POST", route, "playlists")) {
            User u = user(s);
            String name = str(q.json(), "name", "").trim();
            if (name.isEmpty() || name.length() > 50) throw fail(400, "requestError", "Bad playlist name");
            if (u.playlists.size() >= 25) throw fail(400, "requestError", "Too many playlists");
            return arr(playlistJson(newPlaylist(u, name)));
        }
        if (on(M, "DELETE", route, "playlists/(\\d+)")) {
            User u = user(s);
            Playlist p = playlist(u, g(1));
            if (p.active && djing(u)) throw fail(400, "cantRemovePlayingPlaylist", "The playlist is playing");
            u.playlists.remove(p);
            if (p.active && !u.playlists.isEmpty()) {
                Playlist next = u.playlists.get(0);
                for (Playlist x : u.playlists) if (x.id > next.id) next = x;
                next.active = true;
            }
            return new JsonArray();
        }
        if (on(M, "PUT", route, "playlists/(\\d+)/rename")) {
            Playlist p = playlist(user(s), g(1));
            String name = str(q.json(), "name", "").trim();
            if (name.isEmpty() || name.length() > 50) throw fail(400, "requestError", "Bad playlist name");
            p.name = name;
            return new JsonArray();
        }
        if (on(M, "PUT", route, "playlists/(\\d+)/activate")) {
            User u = user(s);
            Playlist p = playlist(u, g(1));
            int old = 0;
            for (Playlist x : u.playlists) if (x.active && x != p) old = x.id;
            activate(u, p);
            JsonObject o = new JsonObject();
            o.addProperty("activated", p.id);
            o.addProperty("deactivated", old);
            return arr(o);
        }
        if (on(M, "PUT", route, "playlists/(\\d+)/shuffle")) {
            Playlist p = playlist(user(s), g(1));
            Collections.shuffle(p.media, random);
            return mediaList(p);
        }
        if (on(M, "GET", route, "playlists/(\\d+)/media")) return mediaList(playlist(user(s), g(1)));
        if (on(M, "POST", route, "playlists/(\\d+)/media/insert")) {
            Playlist p = playlist(user(s), g(1));
            JsonObject b = q.json();
            JsonArray list = b.has("media") && b.get("media").isJsonArray() ? b.getAsJsonArray("media") : new JsonArray();
            if (list.size() == 0) throw fail(400, "requestError", "No media");
            boolean append = b.has("append") && bool(b, "append");
            int first = 0, at = append ? p.media.size() : 0;
            for (JsonElement e : list) {
                JsonObject mo = e.getAsJsonObject();
                if (str(mo, "cid", "").isEmpty() || num(mo, "duration", 0) <= 0) throw fail(400, "requestError", "Bad media");
                Media m = media(mo, true);
                if (m.format != 1 && m.format != 2) throw fail(400, "requestError", "Bad media format");
                if (p.media.size() >= 200) throw fail(400, "requestError", "The playlist is full");
                p.media.add(at++, m);
                if (first == 0) first = m.id;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", first);
            o.addProperty("count", p.media.size());
            return arr(o);
        }
        if (on(M, "PUT", route, "playlists/(\\d+)/media/update")) {
            Playlist p = playlist(user(s), g(1));
            JsonObject b = q.json();
            Media m = mediaIn(p, need(b, "id"));
            m.author = cut(str(b, "author", m.author), 100);
            m.title = cut(str(b, "title", m.title), 100);
            JsonObject o = new JsonObject();
            o.addProperty("author", m.author);
            o.addProperty("title", m.title);
            return arr(o);
        }
        if (on(M, "PUT", route, "playlists/(\\d+)/media/move")) {
            Playlist p = playlist(user(s), g(1));
            JsonObject b = q.json();
            List<Media> moved = new ArrayList<>();
            for (JsonElement e : b.getAsJsonArray("ids")) moved.add(mediaIn(p, e.getAsInt()));
            int before = (int) num(b, "beforeID", -1);
            p.media.removeAll(moved);
            int at = p.media.size();
            for (int i = 0; i < p.media.size(); i++) if (p.media.get(i).id == before) at = i;
            p.media.addAll(at, moved);
            return mediaList(p);
        }
        if (on(M, "POST", route, "playlists/(\\d+)/media/delete")) {
            Playlist p = playlist(user(s), g(1));
            List<Media> gone = new ArrayList<>();
            for (JsonElement e : q.json().getAsJsonArray("ids")) gone.add(mediaIn(p, e.getAsInt()));
            p.media.removeAll(gone);
            return mediaList(p);
        }
        throw fail(404, "notFound", "No route " + M + " _/" + route);
    }

    // ------------------------------------------------------------------ work behind the routes

    String signupKey() {
        return System.getProperty(SIGNUP_KEY_PROPERTY, SIGNUP_KEY_DEFAULT);
    }

    private void checkCsrf(Session s, JsonObject b) {
        if (s == null) throw fail(401, "notAuthorized", "No session");
        if (!s.csrf.equals(str(b, "csrf", ""))) throw fail(403, "csrfTokenInvalid", "Invalid CSRF token");
    }

    private void login(Session s, User u) {
        if (s.uid != u.id) leaveRoom(s);
        s.uid = u.id;
        s.guest = false;
    }

    private static void checkName(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_.\\- ]{2,25}") || name.startsWith("NEWUSER-"))
            throw fail(400, "requestError", "Usernames are 2 to 25 letters, digits, spaces, '.', '_' or '-'");
    }

    private boolean nameTaken(String name, int self) {
        for (User u : users.values()) if (u.id != self && u.username.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static int intQuery(Server.Req q, String k, int def) {
        try {
            return Integer.parseInt(q.query.getOrDefault(k, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "requestError", "Bad " + k);
        }
    }

    private Room roomById(int id) {
        for (Room r : rooms.values()) if (r.id == id) return r;
        return null;
    }

    private void userUpdate(User u, String key, JsonElement value) {
        String room = roomOf(u.id);
        if (room == null) return;
        JsonObject up = new JsonObject();
        up.addProperty("i", u.id);
        up.add(key, value);
        toRoom(rooms.get(room.toLowerCase(Locale.ROOT)), "userUpdate", up);
    }

    private JsonObject ignored(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        return o;
    }

    private JsonObject mod(User moderator, String target) {
        JsonObject o = new JsonObject();
        o.addProperty("m", moderator.username);
        o.addProperty("mi", moderator.id);
        if (target != null) o.addProperty("t", target);
        return o;
    }

    private Sanction sanction(User target, User mod, int reason, String duration, long minutes) {
        Sanction x = new Sanction();
        x.id = target.id;
        x.username = target.username;
        x.moderator = mod.username;
        x.reason = reason;
        x.duration = duration;
        x.until = minutes < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + minutes * 60000L;
        return x;
    }

    private JsonArray sanctions(Map<Integer, Sanction> map, boolean mutes) {
        long now = System.currentTimeMillis();
        map.values().removeIf(x -> x.until <= now);
        JsonArray a = new JsonArray();
        for (Sanction x : map.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("username", x.username);
            o.addProperty("moderator", x.moderator);
            o.addProperty("reason", x.reason);
            if (mutes) o.addProperty("expires", (x.until - now) / 1000);
            else {
                o.addProperty("duration", x.duration);
                o.addProperty("timestamp", date(x.at));
            }
            a.add(o);
        }
        return a;
    }

    private void muteEvent(Room r, User mod, User target, String d, int reason) {
        JsonObject ev = mod(mod, target.username);
        ev.addProperty("i", target.id);
        ev.addProperty("d", d);
        ev.addProperty("r", reason);
        toRoom(r, "modMute", ev);
    }

    /** The user a moderator acts on: 404 when there is none, refused unless the moderator outranks them. */
    private User target(Room r, User u, int id) {
        User t = users.get(id);
        if (t == null) throw fail(404, "notFound", "No such user");
        outranks(r, u, id);
        return t;
    }

    private void setRole(Room r, User u, int id, int role) {
        User t = users.get(id);
        if (t == null) throw fail(404, "notFound", "No such user");
        if (role != 0 && role != RDJ && role != BOUNCER && role != MANAGER && role != COHOST)
            throw fail(400, "requestError", "Bad role");
        require(r, u, MANAGER);
        if (id == r.hostID || power(r, u) <= role) throw fail(403, "permissionError", "Not allowed");
        if (id != u.id) outranks(r, u, id);
        if (role == 0) r.roles.remove(id);
        else r.roles.put(id, role);
        JsonObject one = new JsonObject();
        one.addProperty("i", id);
        one.addProperty("n", t.username);
        one.addProperty("p", role);
        JsonObject ev = mod(u, null);
        ev.add("u", arr(one));
        toRoom(r, "modStaff", ev);
    }

    private void checkBoothBan(Room r, int id) {
        Sanction b = r.boothBans.get(id);
        // The app's wait-list button looks for this text to show its booth-ban dialog.
        if (b != null && b.until > System.currentTimeMillis()) throw fail(403, "permissionError", "waitlistBan");
    }

    private Playlist playlist(User u, int id) {
        for (Playlist p : u.playlists) if (p.id == id) return p;
        throw fail(404, "notFound", "No such playlist");
    }

    private static Media mediaIn(Playlist p, int id) {
        for (Media m : p.media) if (m.id == id) return m;
        throw fail(404, "notFound", "No such media");
    }

    private void activate(User u, Playlist p) {
        for (Playlist x : u.playlists) x.active = x == p;
    }

    private Playlist playable(User u) {
        for (Playlist p : u.playlists) if (p.active && !p.media.isEmpty()) return p;
        return null;
    }

    private boolean djing(User u) {
        for (Room r : rooms.values()) if (r.currentDJ == u.id) return true;
        return false;
    }

    private void current(Room r, String historyID) {
        if (r.playback == null || !r.playback.historyID.equals(historyID)) throw fail(400, "requestError", "Not the current media");
    }

    private void joinRoom(Session s, Room r) {
        if (!s.guest) {
            Sanction ban = r.bans.get(s.uid);
            long now = System.currentTimeMillis();
            if (ban != null && ban.until > now) {
                JsonObject e = new JsonObject();
                e.addProperty("e", ban.until == Long.MAX_VALUE ? -1 : (ban.until - now + 59999) / 60000);
                throw new Server.Fail(403, "ban", e);
            }
        }
        if (r.slug.equals(s.room)) return;
        if (population(r) + guests(r) >= r.capacity) throw fail(403, "roomCapacity", "The room is full");
        leaveRoom(s);
        s.room = r.slug;
        s.joined = System.nanoTime();
        if (s.guest) return;
        User u = users.get(s.uid);
        boolean first = r.users.add(u.id);
        if (first) {
            for (Session x : sessions.values())
                if (x != s && r.slug.equals(x.room)) server.send(x.ws, Server.frame("userJoin", roomUserJson(u, r), r.slug));
        }
    }

    private void leaveRoom(Session s) {
        if (s.room == null) return;
        Room r = rooms.get(s.room.toLowerCase(Locale.ROOT));
        s.room = null;
        s.joined = System.nanoTime();
        if (r == null || s.guest) return;
        for (Session x : sessions.values()) if (x.uid == s.uid && !x.guest && r.slug.equals(x.room)) return;
        r.users.remove(s.uid);
        if (r.currentDJ == s.uid || r.waiting.contains(s.uid)) removeFromBooth(r, s.uid);
        toRoom(r, "userLeave", new JsonPrimitive(s.uid));
    }

    private void addToBooth(Room r, int id) {
        if (r.currentDJ == 0) {
            r.waiting.add(0, id);
            advance(r);
        } else {
            r.waiting.add(id);
            toRoom(r, "djListUpdate", ids(r.waiting));
        }
    }

    private void removeFromBooth(Room r, int id) {
        if (r.currentDJ == id) {
            r.currentDJ = 0;
            advance(r);
        } else if (r.waiting.remove((Integer) id)) {
            toRoom(r, "djListUpdate", ids(r.waiting));
        }
    }

    private void advance(Room r) {
        if (r.timer != null) r.timer.cancel(false);
        r.timer = null;
        int last = r.currentDJ;
        if (r.playback != null) record(r);
        // With cycling on, the DJ who just played goes back to the end of the wait list.
        if (last != 0 && r.cycle && r.users.contains(last) && !r.waiting.contains(last)) {
            User u = users.get(last);
            if (u != null && playable(u) != null) r.waiting.add(last);
        }
        r.currentDJ = 0;
        r.playback = null;
        while (!r.waiting.isEmpty()) {
            int next = r.waiting.remove(0);
            User u = users.get(next);
            Playlist p = u == null ? null : playable(u);
            if (p == null) continue;
            Media m = p.media.remove(0);
            p.media.add(m);
            Playback pb = new Playback();
            pb.historyID = UUID.randomUUID().toString();
            pb.media = m;
            pb.playlistID = p.id;
            pb.dj = next;
            pb.start = new Date();
            r.currentDJ = next;
            r.playback = pb;
            int ms = Math.max(1, m.duration) * 1000;
            r.timer = server.timer.schedule(() -> timeUp(r, pb), ms, TimeUnit.MILLISECONDS);
            toUser(next, "playlistCycle", new JsonPrimitive(p.id), "dashboard");
            break;
        }
        JsonObject ev = new JsonObject();
        ev.addProperty("c", r.currentDJ);
        ev.add("d", ids(r.waiting));
        if (r.playback != null) {
            ev.addProperty("h", r.playback.historyID);
            ev.add("m", mediaJson(r.playback.media));
            ev.addProperty("p", r.playback.playlistID);
            ev.addProperty("t", date(r.playback.start));
        } else {
            ev.add("h", JsonNull.INSTANCE);
            ev.add("m", JsonNull.INSTANCE);
            ev.addProperty("p", -1);
            ev.addProperty("t", date(new Date()));
        }
        toRoom(r, "advance", ev);
    }

    private synchronized void timeUp(Room r, Playback pb) {
        if (r.playback == pb) advance(r);
    }

    /** Keeps the finished play in the DJ's profile history. */
    private void record(Room r) {
        Playback pb = r.playback;
        User dj = users.get(pb.dj);
        if (dj == null) return;
        int up = 0, down = 0;
        for (int v : pb.votes.values()) if (v > 0) up++; else down++;
        JsonObject score = new JsonObject();
        score.addProperty("grabs", pb.grabs.size());
        score.addProperty("listeners", Math.max(0, r.users.size() - 1));
        score.addProperty("negative", down);
        score.addProperty("positive", up);
        score.addProperty("skipped", System.currentTimeMillis() - pb.start.getTime() < pb.media.duration * 1000L - 1000 ? 1 : 0);
        JsonObject hu = new JsonObject();
        hu.addProperty("id", dj.id);
        hu.addProperty("username", dj.username);
        JsonObject h = new JsonObject();
        h.addProperty("id", pb.historyID);
        h.add("media", mediaJson(pb.media));
        h.add("room", roomJson(r, null));
        h.add("score", score);
        h.addProperty("timestamp", date(pb.start));
        h.add("user", hu);
        dj.history.addFirst(h);
        while (dj.history.size() > 50) dj.history.removeLast();
        dj.xp += 1 + up;
        dj.pp += up;
    }

    private JsonObject profile(int id) {
        User u = users.get(id);
        if (u == null) throw fail(404, "notFound", "No such user");
        JsonObject user = userJson(u);
        int fans = 0;
        for (User x : users.values()) if (x.friends.contains(id)) fans++;
        user.addProperty("fans", fans);
        user.addProperty("blurb", u.blurb);
        Calendar c = Calendar.getInstance();
        c.setTime(u.joined);
        JsonObject joined = new JsonObject();
        joined.addProperty("day", String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        joined.addProperty("month", String.valueOf(c.get(Calendar.MONTH) + 1));
        joined.addProperty("year", String.valueOf(c.get(Calendar.YEAR)));
        JsonArray history = new JsonArray();
        for (JsonObject h : u.history) history.add(h);
        JsonObject o = new JsonObject();
        o.addProperty("avatar_path", url("images/avatars/" + u.avatarID + "b.png"));
        o.add("history", history);
        o.add("join_date", joined);
        o.add("user", user);
        return o;
    }
}
