/*
 * Holds default English search-screen strings; %query% in SEARCH_NO_RESULTS stays literal because
 * nothing here fills it.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJSearchMusicSection extends Section {
    public String ACTIVITY_TITLE = "Search Music";
    public String SEARCH_YOUTUBE_HINT_EDIT_TEXT = "Search YouTube";
    public String SEARCH_SOUNDCLOUD_HINT_EDIT_TEXT = "Search SoundCloud";
    public String SEARCH_NO_RESULTS = "No results for: %query%";
}
