/*
 * Runs a SoundCloud track search and turns the JSON reply into PDJMedia items plus a link to the
 * next page. search requests the first page. searchWithUrl can instead take a next_href from an
 * earlier SearchResult and request that URL directly, in which case the keyword goes unused. Any
 * failure in the request or in parsing is logged and yields null rather than a result.
 */
package com.evnelix.plugdj.api.other;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.utils.TextBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import xyz.pelvitro.dhttp.legacy.HTTPRequest;
import xyz.pelvitro.dhttp.legacy.HTTPResponse;

public class SoundCloudSearch {

    /**
     * Artwork used for tracks whose artwork_url is null. It is static, so every search shares it,
     * and it stays null until some code assigns it.
     */
    public static String defaultArtwork;

    public static SearchResult search(String keyword) {
        return searchWithUrl(keyword, null);
    }

    public static SearchResult searchWithUrl(String keyword, String url) {

        try {
            // Spaces become '+' and other reserved characters become percent escapes. A null
            // keyword throws here, outside the try below.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The host and client id come from the backend.url and soundcloud.clientId system
        // properties, falling back to literals. Each page asks for at most 30 tracks.
        String searchUrlStr = new TextBuilder(System.getProperty("backend.url", "https://api.soundcloud.com/"))
                .append("tracks/?client_id=").append(System.getProperty("soundcloud.clientId", "YOUR_SOUNDCLOUD_CLIENT_ID"))
                .append("&linked_partitioning=1&limit=30&q=")
                .append(keyword)
                .toString();
        SearchResult searchResult = null;
        PDJMedia currentTrack;

        try {
            final HTTPResponse httpResponse = HTTPRequest.create(url == null ? searchUrlStr : url, HTTPRequest.Method.GET).execute();
            JsonObject object = new Gson().fromJson(httpResponse.getBody(), JsonObject.class);
            JsonArray jsonArray = object.getAsJsonArray("collection");
            // Gson maps each collection entry to a Map and every JSON number to a Double, which is
            // why the Double casts below are needed.
            ArrayList items = new Gson().fromJson(jsonArray.toString(), ArrayList.class);
            ArrayList<PDJMedia> tracks = new ArrayList<>();

            for (Object item : items) {
                Map<String, Object> trackObj = (Map<String, Object>) item;
                String thumb = (String) trackObj.get("artwork_url");
                if (thumb == null)
                    thumb = defaultArtwork;

                // duration arrives in milliseconds and is truncated to whole seconds, so 215999
                // becomes 215.
                int duration = ((Double) trackObj.get("duration")).intValue() / 1000;
                String sourceId = String.valueOf(((Double) (trackObj.get("id"))).intValue());
                String author = (String) trackObj.get("label_name");
                String title = (String) trackObj.get("title");

                // "Artist - Song" puts Artist in author and the rest in title.
                if (title.contains(" - ")) {
                    // The limit of 2 splits only at the first separator: "A - B - C" gives author
                    // "A" and title "B - C".
                    String[] titleParts = title.split(" - ", 2);
                    author = titleParts[0];
                    title = titleParts[1];
                }

                currentTrack = new PDJMedia(title, PDJMediaType.SOUNDCLOUD, duration, sourceId, author, thumb);
                tracks.add(currentTrack);
            }

            // A missing or null next_href, as on the last page, leaves the next-page link null.
            String _nextHref = object.has("next_href") && !object.get("next_href").isJsonNull()
                    ? object.get("next_href").getAsString() : null;
            searchResult = new SearchResult(_nextHref, tracks);


        } catch (Exception ex) {
            PlugDJ.logError("[SoundCloudSearchAPI] Could not search", ex);
        }

        // Null when the request or parsing failed, so callers must check before using it.
        return searchResult;
    }

    /**
     * Only searchWithUrl creates one. Pass getNextHref back into searchWithUrl to fetch the next
     * page, and stop when it is null.
     */
    public static class SearchResult {

        private String nextHref;
        private ArrayList<PDJMedia> media;

        private SearchResult(String nextHref, ArrayList<PDJMedia> media) {
            this.nextHref = nextHref;
            this.media = media;
        }

        public String getNextHref() {
            return nextHref;
        }

        public ArrayList<PDJMedia> getMedia() {
            return media;
        }
    }
}
