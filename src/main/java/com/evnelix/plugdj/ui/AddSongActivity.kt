/*
 * Opens the add-to-playlist screen for one media item. The item arrives as a JSON string under
 * "media", is decoded with Gson into a PDJMedia, and is handed to an AddMediaFragment. Before the
 * fragment is created, the settings manager's playlists are sorted by name in place, so later
 * readers of that list see the sorted order.
 */
package com.evnelix.plugdj.ui

import android.graphics.Color
import android.os.Bundle
import com.google.gson.Gson
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.ui.fragments.AddMediaFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity
import java.util.Collections

class AddSongActivity : ToolbarActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the base setup has already started finishing the activity, returning here skips the
        // toolbar and fragment setup.
        if (isFinishing) {
            return
        }

        setToolbarTitle(PlugDJApplication.getTranslation().addMedia.ACTIVITY_TITLE)
        logoButton.setIcon(R.drawable.icon_clear)
        logoButton.setTint(Color.parseColor("#FFFFFF"))

        var savedInstanceState = savedInstanceState

        // Without a saved media, as on a first launch, the media comes from the intent extras. If
        // both are null, the !! below throws.
        if (savedInstanceState?.containsKey("media") != true) {
            savedInstanceState = getIntent().getExtras()
        }


        val mediaJSON = savedInstanceState!!.getString("media")
        val gson = Gson()
        val media = gson.fromJson(mediaJSON, PDJMedia::class.java)

        val pi = PlugDJ.getInstance().settingsManager
        Collections.sort(pi.playlists, AddSongPlaylistComparator)

        val fragment = AddMediaFragment()
        fragment.setMedia(media)
        setFragment(fragment, AddMediaFragment.TAG)
    }
}
