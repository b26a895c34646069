/*
 * Shows the friends screen in a FriendsFragment and carries the tab key "v" across launches and
 * restores. The saved state, or else the intent extras, becomes the fragment's arguments; if both
 * are missing, a new bundle holding the default tab 1 is used.
 */
package com.evnelix.plugdj.ui

import android.os.Bundle
import android.os.PersistableBundle
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.ui.fragments.friends.FriendsFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

class FriendsActivity :  ToolbarActivity()
{
    private var selectedTab = 1

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setToolbarTitle(PlugDJApplication.getTranslation().getFriends().ACTIVITY_TITLE)

        val fragment = FriendsFragment()

        var settings: Bundle? = savedInstanceState

        if (settings == null)
        {
            settings = getIntent().getExtras()
        }

        if (settings != null)
        {
            // getInt returns 0 when the bundle has no "v", as with intent extras that carry no
            // tab.
            selectedTab = settings.getInt("v")
        }
        else
        {
            settings = Bundle()
            settings.putInt("v",selectedTab)
        }

        fragment.arguments = settings
        setFragment(fragment,"FRIENDS_FRAGMENT")
    }

    /**
     * Both save overloads write the same key, so the tab is kept whichever one the system calls.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle)
    {
        outState.putInt("v",selectedTab)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        outState.putInt("v",selectedTab)
        super.onSaveInstanceState(outState)
    }
}
