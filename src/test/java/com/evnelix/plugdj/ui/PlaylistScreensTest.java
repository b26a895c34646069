package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.ui.fragments.search.SoundCloudSearchFragment;
import com.evnelix.plugdj.ui.fragments.search.YoutubeSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** My Playlists, a playlist's songs, music search with preview and adding, and grabbing in a room, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    /** Runs the host with the main looper's clock moving, so that layout passes and frames run. */
    void until(String what, BooleanSupplier done) {
        host.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        until("time", () -> System.currentTimeMillis() > end);
    }

    Activity screen(Class<? extends Activity> type) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), type));
        return host.until(type);
    }

    static Fragment child(Activity screen, String tag) {
        Fragment search = ((PlugDJBaseActivity) screen).getSupportFragmentManager().findFragmentByTag("SEARCH_MUSIC_FRAGMENT");
        return search.getChildFragmentManager().findFragmentByTag(tag);
    }

    static void search(Activity screen, String query) {
        AutoCompleteTextView input = screen.findViewById(R.id.search_et);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Scrolls the results to their end, where the load-more row asks for the next page. */
    void scrollToEnd(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.search_rv);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(100);
    }

    static List<String> cids(List<PDJMedia> media) {
        List<String> out = new java.util.ArrayList<>();
        for (PDJMedia m : media) out.add(m.getCid());
        return out;
    }

    @Test
    public void youTubeSearchWithSuggestionsAndItsNextPage() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        AutoCompleteTextView input = screen.findViewById(R.id.search_et);
        input.setText("live");
        until("suggestions", () -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
        assertEquals("live set 1", input.getAdapter().getItem(0));

        search(screen, "live set");
        until("first page", () -> child(screen, YoutubeSearchFragment.TAG) != null
                && ((YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG)).getAdapter() != null);
        YoutubeSearchFragment results = (YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG);
        assertEquals(30, results.getMediaList().size());
        scrollToEnd(screen);
        until("next page", () -> results.getMediaList().size() == 31);
        scrollToEnd(screen);
        settle(500);
        // the last page asks for no further one
        assertEquals(31, new HashSet<>(cids(results.getMediaList())).size());
        assertEquals(31, results.getMediaList().size());
    }

    @Test
    public void youTubeSearchWithoutHitsShowsItsTextAndStops() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        search(screen, "zzqx nothing");
        until("no-results text", () -> host.texts().contains("Nothing found for zzqx nothing"));
        settle(300);
        YoutubeSearchFragment results = (YoutubeSearchFragment) child(screen, YoutubeSearchFragment.TAG);
        assertNull(results.getAdapter());
        assertEquals(View.GONE, results.progressBar.getVisibility());
    }

    @Test
    public void soundCloudSearchAndItsLastPageWithoutRepeat() {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        Activity screen = screen(SearchMusicActivity.class);
        screen.findViewById(R.id.sc_btn).performClick();
        search(screen, "demo");
        until("first page", () -> child(screen, SoundCloudSearchFragment.TAG) != null
                && ((SoundCloudSearchFragment) child(screen, SoundCloudSearchFragment.TAG)).getAdapter() != null);
        SoundCloudSearchFragment results = (SoundCloudSearchFragment) child(screen, SoundCloudSearchFragment.TAG);
        assertEquals(30, results.getMediaList().size());
        assertTrue(results.getMediaResult().getNextHref().contains("offset=30"));
        scrollToEnd(screen);
        // the last page carries no next_href: nothing more is found, and page 1 is not asked again
        until("last page asked", () -> results.getMediaResult() == null);
        settle(500);
        assertEquals(30, results.getMediaList().size());
        assertEquals(30, new HashSet<>(cids(results.getMediaList())).size());
    }
}
