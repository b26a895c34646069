/*
 * Base fragment that applies the host activity's stored window insets once its view exists, hands
 * them down to nested BaseFragment children, and plays a slide transition whenever it starts
 * another activity.
 */
package com.evnelix.plugdj.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.WindowInsetsCompat
import android.view.View
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.PlugDJBaseActivity

open class BaseFragment : Fragment() {

    /**
     * The host must be a PlugDJBaseActivity; the cast throws otherwise, and also while the
     * fragment is detached.
     */
    val pdjActivity: PlugDJBaseActivity
        get() = activity as PlugDJBaseActivity

    // Passes the insets on to every child fragment that is a BaseFragment
    open fun applyWindowInsets(insets: WindowInsetsCompat) {
        val fragments = childFragmentManager.fragments
        if (fragments != null) {
            for (baseFragment in fragments
                    .filter { f -> f is BaseFragment } as Iterable<BaseFragment>) {
                baseFragment.applyWindowInsets(insets)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val windowInsets = pdjActivity.windowInsets
        // Insets may not be known yet, in which case nothing is applied here.
        if (windowInsets != null) {
            applyWindowInsets(windowInsets)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // Called straight after the start so the slide replaces the default transition.
        activity?.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }
}
