package com.evnelix.plugdj.ui

import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import com.evnelix.plugdj.ui.fragments.SignUpUsernameFragment
import com.evnelix.plugdj.ui.views.ToolbarActivity

/**
 * Hosts SignUpUsernameFragment with the toolbar hidden. Both save-state overloads store version
 * under the key "v", so the value is written whichever save path the platform uses.
 */
class SignupUsernameActivity: ToolbarActivity() {
    private var version = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // GONE removes the toolbar from layout, so the fragment can use the whole screen height.
        toolbar!!.visibility = View.GONE

        // The fragment is added with a null tag.
        this.setFragment(SignUpUsernameFragment(), null)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putInt("v", version)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("v", version)
        super.onSaveInstanceState(outState)
    }
}
