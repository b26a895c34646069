/*
 * Shows music search: after base setup it titles the toolbar from the translation table and
 * installs a SearchMusicFragment under tag SEARCH_MUSIC_FRAGMENT.
 */
package com.evnelix.plugdj.ui;

import android.os.Bundle;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.ui.fragments.search.SearchMusicFragment;
import com.evnelix.plugdj.ui.views.ToolbarActivity;

public final class SearchMusicActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(PlugDJApplication.getTranslation().getSearchMusic().ACTIVITY_TITLE);
        setFragment(new SearchMusicFragment(), "SEARCH_MUSIC_FRAGMENT");
    }
}
