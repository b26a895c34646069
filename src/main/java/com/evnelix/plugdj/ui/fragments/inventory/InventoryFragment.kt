/*
 * Shows a two-tab inventory screen in which tapping a tab button recolors both buttons and swaps
 * the child fragment in the container. onCreateView inflates the layout, wires both buttons to
 * selectTab and opens the badges tab by default. selectTab picks the colors and passes a new
 * fragment to replaceFragment, which commits a child transaction. The buttons are lateinit and set
 * only in onCreateView, so selectTab must not run before it.
 */
package com.evnelix.plugdj.ui.fragments.inventory

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.views.PlugButton

class InventoryFragment : BaseFragment() {
    lateinit var badgesBtn: PlugButton
    lateinit var avatarsBtn: PlugButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! throws if the fragment is not attached; a finishing activity gets no view at all.
        val activity = activity!!
        if (activity.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing.")
            return null
        }
        val thisView: View = inflater.inflate(R.layout.fragment_my_stuff, container, false)
        badgesBtn = thisView.findViewById(R.id.badges_btn)
        avatarsBtn = thisView.findViewById(R.id.avatars_btn)

        for (v in listOf(
            badgesBtn,
            avatarsBtn
        )) {
            // The cast holds because listeners are attached only to these two buttons.
            v.setOnClickListener { selectTab(it as PlugButton) }
        }
        // Selecting badges here makes it the starting tab each time the view is created.
        selectTab(badgesBtn)
        return thisView
    }

    // Highlights the chosen tab button and shows its inventory page
    private fun selectTab(v: PlugButton) {
        // Any button other than these two leaves colors and content unchanged.
        if (v == badgesBtn) {
            avatarsBtn.setTextColor(Color.parseColor("#7c818b"))
            avatarsBtn.setBackgroundColor(Color.parseColor("#282c35"))
            badgesBtn.setTextColor(Color.parseColor("#FFFFFF"))
            badgesBtn.setBackgroundResource(R.color.purple)
            // A new fragment instance is created on every tap, even when this tab is already
            // showing.
            replaceFragment(BadgesInventoryFragment(), BadgesInventoryFragment.TAG)
        } else if (v == avatarsBtn) {
            badgesBtn.setTextColor(Color.parseColor("#7c818b"))
            badgesBtn.setBackgroundColor(Color.parseColor("#282c35"))
            avatarsBtn.setTextColor(Color.parseColor("#FFFFFF"))
            avatarsBtn.setBackgroundResource(R.color.purple)
            replaceFragment(AvatarsInventoryFragment(), AvatarsInventoryFragment.getTag())
        }
    }

    private fun replaceFragment(fragment: BaseFragment, name: String) {
        val transaction = childFragmentManager.beginTransaction()
        // replace removes whatever fragment sits in R.id.container before adding the new one under
        // the given tag.
        transaction.replace(R.id.container, fragment, name)
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
    }

    companion object {
        private const val TAG = "InventoryFragment"
    }
}
