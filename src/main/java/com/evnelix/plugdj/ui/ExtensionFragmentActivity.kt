package com.evnelix.plugdj.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.ui.views.ToolbarActivity

class ExtensionFragmentActivity : ToolbarActivity() {

    private var className: String? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        var savedInstanceState: Bundle? = savedInstanceState
        // Intent extras win over saved state whenever present. "class" must name a Fragment with a
        // no-arg constructor, or newInstance or the cast throws.
        if (getIntent().getExtras() != null)
            savedInstanceState = getIntent().getExtras()

        // The fragment to show is given by its class name; an extension's classes come from its own
        // class loader, which the extension manager keeps.
        className = savedInstanceState!!.getString("class")
        val frg = (PlugDJInstance.getCurrent()?.extensionManager?.getRegisteredClass(className!!) ?: Class.forName(className)).newInstance() as Fragment
        setFragment(frg)
    }

    /**
     * Keeps the class name so a restart without extras rebuilds the same fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("class", className)
        super.onSaveInstanceState(outState)
    }
}
