/*
 * Wraps a PlaylistFragment for one playlist, passing the id as a fragment argument and saving it
 * so a recreated screen reopens the same playlist.
 */
package com.evnelix.plugdj.ui

import android.os.Bundle
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.ui.fragments.PlaylistFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

class PlaylistActivity : ToolbarActivity() {
    private var playlistId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        val playlistFragment = PlaylistFragment()
        val bundle = Bundle()
        // Saved state wins over the intent; a missing key reads as 0, and missing extras on a
        // first launch make the !! throw.
        playlistId = savedInstanceState?.getInt("playlistId") ?: intent.extras!!.getInt("playlistId")
        bundle.putInt("playlistId", playlistId)
        playlistFragment.arguments = bundle
        setFragment(playlistFragment, "PLAYLIST_FRAGMENT")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        PlugDJ.logDebug("PlaylistActivity:onSaveInstanceState")
        outState.putInt("playlistId", playlistId)
        super.onSaveInstanceState(outState)
    }
}
