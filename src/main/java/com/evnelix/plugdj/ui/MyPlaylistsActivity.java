/*
 * Shows the user's playlists. Once base setup is done and the activity isn't finishing, it sets a
 * translated toolbar title and installs MyPlaylistsFragment under tag PLAYLISTS_FRAGMENT.
 */
package com.evnelix.plugdj.ui;

import android.os.Bundle;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.ui.fragments.MyPlaylistsFragment;
import com.evnelix.plugdj.ui.views.ToolbarActivity;

public final class MyPlaylistsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setToolbarTitle(PlugDJApplication.getTranslation().getMyPlaylists().ACTIVITY_TITLE);
        setFragment(new MyPlaylistsFragment(), "PLAYLISTS_FRAGMENT");
    }
}
