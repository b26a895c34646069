/*
 * Searches YouTube for videos and maps each hit to a PDJMedia. page makes two GET calls through
 * get: a search request for up to 30 video ids and snippets, then one videos request in
 * fetchDurations for all their lengths, joined back by video id. The returned SearchResult holds
 * the nextPageToken that a caller passes to search(query, pageToken) for the following page. Host
 * and key are fixed when init builds the instance, and nothing else is kept between calls.
 */
package com.evnelix.plugdj.api.other;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.utils.TextBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.pelvitro.dhttp.legacy.HTTPRequest;

/**
 * YouTube video search (Data API v3 search, then the videos' durations), mapped to PDJMedia like
 * SoundCloudSearch. Host: setting "backend.url" (default the Google API host); key: setting
 * "youtube.apiKey".
 */
public class YouTubeApi {

    /**
     * Groups 1 to 4 hold optional days, hours, minutes and seconds. fetchDurations uses matches(),
     * so the whole string must fit; a duration in any other form is skipped and its video gets
     * length 0.
     */
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /**
     * Paths are appended straight after baseUrl, so it must end with a slash.
     */
    private final String baseUrl;
    private final String apiKey;

    private YouTubeApi(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /**
     * Reads the two system properties at each call, so a property set later only reaches instances
     * built after it.
     */
    public static YouTubeApi init() {
        return new YouTubeApi(System.getProperty("backend.url", "https://www.googleapis.com/"),
                System.getProperty("youtube.apiKey", "YOUR_YOUTUBE_API_KEY"));
    }

    public SearchResult search(String query) {
        return page(query, null);
    }

    /**
     * The page that pageToken, a nextPageToken of an earlier result, names; null when there is none
     * (the earlier page was the last), as the screen reads null as nothing more found.
     */
    public SearchResult search(String query, String pageToken) {
        return pageToken == null ? null : page(query, pageToken);
    }

    /**
     * One page of up to 30 videos; a page without videos, or any network or parsing failure (logged),
     * gives null.
     */
    private SearchResult page(String query, String pageToken) {
        try {
            // A null query is sent as an empty q. Key, query and token are URL-encoded so that
            // spaces or & inside them can't split the query string.
            TextBuilder url = new TextBuilder(baseUrl).append("youtube/v3/search?part=snippet&type=video&maxResults=30&key=")
                    .append(URLEncoder.encode(apiKey, "UTF-8"))
                    .append("&q=").append(URLEncoder.encode(query == null ? "" : query, "UTF-8"));
            if (pageToken != null) {
                url.append("&pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"));
            }
            JsonObject page = get(url.toString());
            JsonArray items = page.getAsJsonArray("items");
            // An empty page returns here, before any durations request is made.
            if (items.size() == 0) return null;

            // A first pass gathers every id so that a single videos request covers the whole page.
            List<String> ids = new ArrayList<>();
            for (JsonElement item : items) {
                ids.add(item.getAsJsonObject().getAsJsonObject("id").get("videoId").getAsString());
            }
            Map<String, Integer> durations = fetchDurations(ids);

            List<PDJMedia> media = new ArrayList<>();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                String id = item.getAsJsonObject("id").get("videoId").getAsString();
                JsonObject snippet = item.getAsJsonObject("snippet");
                String title = snippet.get("title").getAsString();
                String author = snippet.has("channelTitle") ? snippet.get("channelTitle").getAsString() : "";
                // "Artist - Song" puts Artist in author and Song in title, as for SoundCloud.
                if (title.contains(" - ")) {
                    // Splits at the first separator only: "A - B - C" gives author "A" and title
                    // "B - C", replacing the channel title.
                    String[] titleParts = title.split(" - ", 2);
                    author = titleParts[0];
                    title = titleParts[1];
                }
                String image = "";
                JsonObject thumbnails = snippet.getAsJsonObject("thumbnails");
                if (thumbnails != null && thumbnails.has("default")) {
                    image = thumbnails.getAsJsonObject("default").get("url").getAsString();
                }
                // A video absent from the map gets length 0, whether the videos response left it
                // out or its duration did not match.
                Integer duration = durations.get(id);
                media.add(new PDJMedia(title, PDJMediaType.YOUTUBE, duration == null ? 0 : duration, id, author, image));
            }
            // A missing token and a JSON-null token both become null, which marks this page as the
            // last.
            String next = page.has("nextPageToken") && !page.get("nextPageToken").isJsonNull()
                    ? page.get("nextPageToken").getAsString() : null;
            return new SearchResult(next, media);
        } catch (Exception ex) {
            PlugDJ.logError("[YouTubeApi] Could not search", ex);
            return null;
        }
    }

    /**
     * Video id to length in seconds, from the ISO 8601 durations of the videos list.
     */
    private Map<String, Integer> fetchDurations(List<String> ids) throws Exception {
        Map<String, Integer> durations = new HashMap<>();
        if (ids.isEmpty()) return durations;
        StringBuilder idList = new StringBuilder();
        for (String id : ids) {
            // Ids a, b and c give "a,b,c"; the commas are then encoded as %2C along with the rest.
            if (idList.length() > 0) idList.append(',');
            idList.append(id);
        }
        JsonObject videos = get(new TextBuilder(baseUrl).append("youtube/v3/videos?part=contentDetails&key=")
                .append(URLEncoder.encode(apiKey, "UTF-8"))
                .append("&id=").append(URLEncoder.encode(idList.toString(), "UTF-8")).toString());
        for (JsonElement element : videos.getAsJsonArray("items")) {
            JsonObject video = element.getAsJsonObject();
            Matcher m = DURATION.matcher(video.getAsJsonObject("contentDetails").get("duration").getAsString());
            if (m.matches()) {
                // PT1H2M3S gives 0*86400 + 1*3600 + 2*60 + 3 = 3723; P1DT2H gives 86400 + 7200 =
                // 93600. Entries are keyed by each video's own id, so response order does not
                // matter.
                int seconds = part(m, 1) * 86400 + part(m, 2) * 3600 + part(m, 3) * 60 + part(m, 4);
                durations.put(video.get("id").getAsString(), seconds);
            }
        }
        return durations;
    }

    /**
     * An absent group counts as 0.
     */
    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /**
     * Parses the response body as one JSON object; any exception here reaches page's catch.
     */
    private static JsonObject get(String url) throws Exception {
        return new Gson().fromJson(HTTPRequest.create(url, HTTPRequest.Method.GET).execute().getBody(), JsonObject.class);
    }

    public static class SearchResult {

        private final String nextPageToken;
        private final List<PDJMedia> mediaList;

        private SearchResult(String nextPageToken, List<PDJMedia> mediaList) {
            this.nextPageToken = nextPageToken;
            this.mediaList = mediaList;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }

        /**
         * Returns the stored list itself, not a copy.
         */
        public List<PDJMedia> getMediaList() {
            return mediaList;
        }
    }
}
