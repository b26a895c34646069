/*
 * Shows the playlists in a vertical RecyclerView with dividers, backed by an adapter given this
 * fragment, and pads the list by the stable bottom inset. The list is built in onCreateView, then
 * padded when BaseFragment.onViewCreated applies the stored insets.
 */
package com.evnelix.plugdj.ui.fragments

import android.os.Bundle
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.adapters.GrabPlaylistAdapter2
import com.evnelix.plugdj.ui.views.DividerItemDecoration

class GrabFragment : BaseFragment() {

    private var playlistsList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_grab, container,
                false)
        val activity = activity!!
        // When finishing, the view is returned without setup and playlistsList stays null.
        if (activity.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing.")
        } else {
            playlistsList = view.findViewById<View>(R.id.playlists_rv) as RecyclerView?
            playlistsList!!.setLayoutManager(LinearLayoutManager(context))
            playlistsList!!.addItemDecoration(DividerItemDecoration(activity, null))
            playlistsList!!.setAdapter(GrabPlaylistAdapter2(this))
        }
        return view
    }

    /**
     * Called from onViewCreated, after onCreateView; the list is null when the activity was finishing.
     */
    override fun applyWindowInsets(insets: WindowInsetsCompat) {
        // Left, top and right padding become 0, replacing the layout's; a bottom inset of 48 gives
        // (0, 0, 0, 48).
        playlistsList?.setPadding(0, 0, 0, insets.stableInsetBottom)
        super.applyWindowInsets(insets)
    }

    companion object {
        val tagName = "GRAB_FRAGMENT"
    }
}
