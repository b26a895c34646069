package com.evnelix.plugdj.ui

import android.content.Intent
import android.os.Bundle
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.ui.fragments.SettingsFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

/**
 * Hosts SettingsFragment under a translated title, building it from the launch extras. Activity
 * results are passed on to each hosted SettingsFragment before the base class handles them.
 */
class SettingsActivity: ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle(PlugDJApplication.getTranslation().settings.ACTIVITY_TITLE)

        // The extras may be null and are passed on unchanged.
        val extras = intent.extras
        val f = SettingsFragment.newInstance(extras)

        setFragment(f, "SETTINGS_FRAGMENT")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        PlugDJ.logDebug("result")
        // The ?: turns a null fragment list into no iterations, so a missing list causes no crash.
        for(f in supportFragmentManager.fragments ?: emptyList()) {
            if(f is SettingsFragment)
                f.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
