/*
 * Shows the grab screen in a GrabFragment under a white close icon, after sorting the settings
 * manager's playlists in place by name with GrabPlaylistComparator.
 */
package com.evnelix.plugdj.ui

import android.graphics.Color
import android.os.Bundle
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.fragments.GrabFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

class GrabActivity : ToolbarActivity(){
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // If the base setup has already started finishing the activity, this returns early and
        // leaves the toolbar and fragment unset.
        if (isFinishing) {
            return
        }
        setToolbarTitle(PlugDJApplication.getTranslation().grab.ACTIVITY_TITLE)
        logoButton.setIcon(R.drawable.icon_clear)
        logoButton.setTint(Color.parseColor("#FFFFFF"))

        val pi = PlugDJ.getInstance().settingsManager
        pi.playlists.sortWith(GrabPlaylistComparator)

        val fragment = GrabFragment()
        setFragment(fragment, GrabFragment.tagName)
    }
}
