/*
 * Opens a profile screen. It takes the profile id from saved state or launch extras, passes that
 * whole bundle to ProfileFragment, and writes the id back on save so recreation can find it again.
 */
package com.evnelix.plugdj.ui

import android.os.Bundle
import android.view.View
import com.evnelix.plugdj.ui.fragments.profile.ProfileFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

class ProfileActivity: ToolbarActivity() {
    private var profileId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-null saved bundle wins over the extras; the !! throws if both are null.
        val extras: Bundle = (savedInstanceState ?: intent.extras)!!

        profileId = extras.getInt("id")

        setToolbarTitle("Loading...")

        val f = ProfileFragment()
        f.arguments = extras
        setFragment(f, "PROFILE_FRAGMENT")

        titleView!!.visibility = View.INVISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("id", profileId)
    
        super.onSaveInstanceState(outState)
    }
}
