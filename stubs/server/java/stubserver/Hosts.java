// Stand-in for the outside hosts that the app names, written from the app's calls and answered by
// the backend stand-in: YouTube search (with page tokens) and video details, SoundCloud track
// search with next_href paging, search suggestions, and the files the app downloads (asset map
// entries, the web app's language file, the badge stylesheet, avatar sprite sheets, badge sheet,
// thumbnails) as placeholder art: small solid-colour PNGs drawn in code.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Hosts {

    /** Settings shared with the app: the keys that the app sends to the search hosts. */
    static final String SOUNDCLOUD_ID_PROPERTY = "soundcloud.clientId";
    static final String SOUNDCLOUD_ID_DEFAULT = "YOUR_SOUNDCLOUD_CLIENT_ID";
    static final String YOUTUBE_KEY_PROPERTY = "youtube.apiKey";
    static final String YOUTUBE_KEY_DEFAULT = "YOUR_YOUTUBE_API_KEY";

    /** Cell sizes of the sprite sheets the app slices: 24 frames (normal) and 20 (DJ), 70 px badges. */
    static final int FRAME_W = 20, FRAME_H = 40, BADGE = 70;

    private Hosts() {
    }

    /** The asset map of _/mobile/assets: asset name -> address on this server. */
    static JsonObject assetMap(Backend b, Server s) {
        JsonObject o = new JsonObject();
        String base = s.baseUrl();
        o.addProperty("js/lang/en.js", base + "js/lang/en.js");
        o.addProperty("css/app.css", base + "css/app.css");
        o.addProperty("images/soundcloud_thumbnail.png", base + "images/soundcloud_thumbnail.png");
        o.addProperty("images/fbimage.jpg", base + "images/fbimage.jpg");
        o.addProperty("images/community/default.png", base + "images/community/default.png");
        for (String slug : b.roomSlugs()) o.addProperty("images/community/" + slug + ".png", base + "images/community/" + slug + ".png");
        for (JsonElement e : b.seed.getAsJsonArray("avatars")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            o.addProperty("images/avatars/" + id + "b.png", base + "images/avatars/" + id + "b.png");
            o.addProperty("images/avatars/" + id + "dj.png", base + "images/avatars/" + id + "dj.png");
        }
        return o;
    }

    static Server.Res answer(Server s, Server.Req q) {
        Backend b = s.backend;
        String p = q.path;
        if (!q.method.equals("GET") && !q.method.equals("HEAD")) return null;
        if (p.endsWith("/js/lang/en.js")) {
            return Server.Res.text(200, "application/javascript; charset=utf-8", "var Lang = " + b.seed.getAsJsonObject("lang") + ";\n");
        }
        if (p.endsWith("/css/app.css")) return Server.Res.text(200, "text/css; charset=utf-8", css(b, s));
        if (p.matches(".*/tracks/?")) return soundCloud(b, s, q);
        if (p.matches(".*/tracks/\\d+/stream")) return stream(b, q, p.replaceAll(".*/tracks/(\\d+)/stream", "$1"));
        if (p.endsWith("/complete/search")) return suggestions(b, q);
        if (p.endsWith("/youtube/v3/search")) return youTubeSearch(b, q);
        if (p.endsWith("/youtube/v3/videos")) return youTubeVideos(b, q);
        if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg")) return Server.Res.of(200, "image/png", image(b, p));
        return null;
    }

    // ------------------------------------------------------------------ art

    private static String css(Backend b, Server s) {
        StringBuilder c = new StringBuilder(".bdg{display:inline-block;width:30px;height:30px}\n");
        c.append(".bdg.large{background-image:url(").append(s.baseUrl()).append("images/badges/b-big.png)}\n");
        int i = 0;
        for (JsonElement e : b.seed.getAsJsonArray("badges")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            c.append(".bdg-").append(id).append(".large{background-position:-").append(i++ * BADGE).append("px -0px}\n");
        }
        return c.toString();
    }

    private static byte[] image(Backend b, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.(png|jpe?g)$", "");
        if (path.contains("/images/avatars/")) {
            boolean dj = name.endsWith("dj");
            int frames = dj ? 20 : 24, color = color(name.substring(0, Math.max(0, name.length() - (dj ? 2 : 1))));
            int body = dj ? darker(color) : color;
            // One figure per frame: a solid block on a clear background.
            return png(frames * FRAME_W, FRAME_H, (x, y) -> {
                int fx = x % FRAME_W;
                return fx >= 4 && fx < FRAME_W - 4 && y >= 6 ? body : 0;
            });
        }
        if (path.endsWith("/images/badges/b-big.png")) {
            // Hues spread evenly over the badges, so neighbours never look alike.
            int n = Math.max(1, b.seed.getAsJsonArray("badges").size());
            List<Integer> colors = new ArrayList<>();
            for (int i = 0; i < n; i++) colors.add(0xFF000000 | java.awt.Color.HSBtoRGB(i / (float) n, 0.55f, 0.75f));
            return png(n * BADGE, BADGE, (x, y) -> {
                int cell = x / BADGE, cx = x % BADGE - BADGE / 2, cy = y - BADGE / 2;
                return cell < colors.size() && cx * cx + cy * cy < 30 * 30 ? colors.get(cell) : 0;
            });
        }
        if (path.endsWith("soundcloud_thumbnail.png")) return png(64, 64, (x, y) -> 0xFFFF7700);
        int c = color(name);
        // Room scene backgrounds: a wide solid sky over a darker floor band.
        if (path.contains("/images/community/")) return png(160, 90, (x, y) -> y < 60 ? c : darker(c));
        return png(64, 48, (x, y) -> c);
    }

    /** A distinct opaque colour per name, kept mid-bright so light and dark text stay readable. */
    static int color(String name) {
        int h = name.hashCode() * 0x9E3779B9;
        float hue = ((h ^ h >>> 15) & 0xffff) / 65536f;
        int rgb = java.awt.Color.HSBtoRGB(hue, 0.55f, 0.75f);
        return 0xFF000000 | rgb;
    }

    private static int darker(int argb) {
        int r = (argb >> 16 & 255) * 3 / 4, g = (argb >> 8 & 255) * 3 / 4, bl = (argb & 255) * 3 / 4;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    interface Pixels {
        int at(int x, int y);
    }

    /** A minimal RGBA PNG: signature, IHDR, one zlib IDAT, IEND. */
    static byte[] png(int w, int h, Pixels px) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = px.at(x, y);
                raw.write(c >> 16 & 255);
                raw.write(c >> 8 & 255);
                raw.write(c & 255);
                raw.write(c >>> 24);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ search hosts

    /** Catalog entries of one format whose author and title hold every word of the query. */
    private static List<Backend.Media> search(Backend b, int format, String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Backend.Media> hits = new ArrayList<>();
        for (Backend.Media m : b.catalog) {
            if (m.format != format) continue;
            String text = (m.author + " " + m.title).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) all = false;
            if (all) hits.add(m);
        }
        return hits;
    }

    private static Server.Res json(int code, JsonElement body) {
        return Server.Res.text(code, "application/json; charset=utf-8", body.toString());
    }

    private static Server.Res keyError(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", 401);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return json(401, o);
    }

    private static Server.Res soundCloud(Backend b, Server s, Server.Req q) {
        if (!System.getProperty(SOUNDCLOUD_ID_PROPERTY, SOUNDCLOUD_ID_DEFAULT).equals(q.query.get("client_id")))
            return keyError("Invalid client_id");
        int limit = Math.max(1, Math.min(200, parse(q.query.get("limit"), 50)));
        int offset = Math.max(0, parse(q.query.get("offset"), 0));
        List<Backend.Media> hits = search(b, 2, q.query.getOrDefault("q", ""));
        JsonArray collection = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            Backend.Media m = hits.get(i);
            JsonObject t = new JsonObject();
            t.addProperty("id", Long.parseLong(m.cid));
            t.addProperty("title", m.author + " - " + m.title);
            t.addProperty("duration", m.duration * 1000L);
            t.addProperty("label_name", m.author);
            t.addProperty("artwork_url", s.baseUrl() + "thumbs/" + m.cid + ".png");
            JsonObject user = new JsonObject();
            user.addProperty("username", m.author);
            t.add("user", user);
            collection.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("collection", collection);
        if (offset + limit < hits.size()) {
            String path = q.path.endsWith("/") ? q.path : q.path + "/";
            o.addProperty("next_href", s.baseUrl() + path.substring(1) + "?client_id=" + enc(q.query.get("client_id"))
                    + "&linked_partitioning=1&limit=" + limit + "&offset=" + (offset + limit) + "&q=" + enc(q.query.getOrDefault("q", "")));
        } else {
            o.add("next_href", com.google.gson.JsonNull.INSTANCE);
        }
        return json(200, o);
    }

    /** The track's audio: silence of the track's length (8 kHz, 8-bit mono WAV). */
    private static Server.Res stream(Backend b, Server.Req q, String id) {
        if (!System.getProperty(SOUNDCLOUD_ID_PROPERTY, SOUNDCLOUD_ID_DEFAULT).equals(q.query.get("client_id")))
            return keyError("Invalid client_id");
        for (Backend.Media m : b.catalog) {
            if (m.format != 2 || !m.cid.equals(id)) continue;
            int n = 8000 * Math.max(1, m.duration);
            ByteBuffer w = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            w.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
            w.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
            while (w.hasRemaining()) w.put((byte) 128);
            return Server.Res.of(200, "audio/wav", w.array());
        }
        return json(404, new JsonObject());
    }

    private static Server.Res suggestions(Backend b, Server.Req q) {
        String query = q.query.getOrDefault("q", "");
        String lower = query.toLowerCase(Locale.ROOT).trim();
        Set<String> found = new LinkedHashSet<>();
        for (Backend.Media m : b.catalog) {
            for (String t : new String[]{m.author, m.title, m.author + " " + m.title}) {
                if (!lower.isEmpty() && t.toLowerCase(Locale.ROOT).startsWith(lower) && found.size() < 10) found.add(t.toLowerCase(Locale.ROOT));
            }
        }
        JsonArray list = new JsonArray();
        for (String f : found) list.add(f);
        JsonArray o = new JsonArray();
        o.add(query);
        o.add(list);
        return json(200, o);
    }

    private static JsonObject snippet(Backend b, Backend.Media m) {
        JsonObject thumbs = new JsonObject();
        String[] names = {"default", "medium", "high"};
        int[][] sizes = {{120, 90}, {320, 180}, {480, 360}};
        for (int i = 0; i < 3; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("url", b.mediaJson(m).get("image").getAsString());
            t.addProperty("width", sizes[i][0]);
            t.addProperty("height", sizes[i][1]);
            thumbs.add(names[i], t);
        }
        JsonObject sn = new JsonObject();
        sn.addProperty("title", m.author + " - " + m.title);
        sn.addProperty("channelTitle", m.author);
        sn.addProperty("description", "");
        sn.add("thumbnails", thumbs);
        return sn;
    }

    private static Server.Res youTubeSearch(Backend b, Server.Req q) {
        // A wrong or missing key gets HTTP 401 here, while YouTube's Data API answers an invalid
        // key with HTTP 400 and the reason keyInvalid.
        if (!System.getProperty(YOUTUBE_KEY_PROPERTY, YOUTUBE_KEY_DEFAULT).equals(q.query.get("key")))
            return keyError("API key not valid");
        // maxResults is held between 1 and 50, with 5 when it is absent or not a number, so a
        // request for 0 gets one item here, while YouTube accepts 0.
        int limit = Math.max(1, Math.min(50, parse(q.query.get("maxResults"), 5)));
        String token = q.query.getOrDefault("pageToken", "");
        // Page tokens here are "P" followed by an item offset, and any other token silently
        // restarts at the first page; YouTube's tokens are opaque strings.
        int offset = token.matches("P\\d+") ? Integer.parseInt(token.substring(1)) : 0;
        List<Backend.Media> hits = search(b, 1, q.query.getOrDefault("q", ""));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            Backend.Media m = hits.get(i);
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", m.cid);
            JsonObject it = new JsonObject();
            it.addProperty("kind", "youtube#searchResult");
            it.add("id", id);
            it.add("snippet", snippet(b, m));
            items.add(it);
        }
        JsonObject info = new JsonObject();
        info.addProperty("totalResults", hits.size());
        info.addProperty("resultsPerPage", limit);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#searchListResponse");
        if (offset + limit < hits.size()) o.addProperty("nextPageToken", "P" + (offset + limit));
        if (offset > 0) o.addProperty("prevPageToken", "P" + Math.max(0, offset - limit));
        o.add("pageInfo", info);
        o.add("items", items);
        return json(200, o);
    }

    /**
     * The part parameter is ignored here, so every item carries both snippet and contentDetails,
     * while YouTube requires part and returns only the parts it names.
     */
    private static Server.Res youTubeVideos(Backend b, Server.Req q) {
        if (!System.getProperty(YOUTUBE_KEY_PROPERTY, YOUTUBE_KEY_DEFAULT).equals(q.query.get("key")))
            return keyError("API key not valid");
        JsonArray items = new JsonArray();
        for (String id : q.query.getOrDefault("id", "").split(",")) {
            for (Backend.Media m : b.catalog) {
                if (m.format != 1 || !m.cid.equals(id.trim())) continue;
                JsonObject details = new JsonObject();
                details.addProperty("duration", "PT" + (m.duration / 3600 > 0 ? m.duration / 3600 + "H" : "")
                        + (m.duration % 3600 / 60) + "M" + (m.duration % 60) + "S");
                JsonObject it = new JsonObject();
                it.addProperty("kind", "youtube#video");
                it.addProperty("id", m.cid);
                it.add("snippet", snippet(b, m));
                it.add("contentDetails", details);
                items.add(it);
                break;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "youtube#videoListResponse");
        o.add("items", items);
        return json(200, o);
    }

    private static int parse(String v, int def) {
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String enc(String v) {
        return java.net.URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8);
    }
}
