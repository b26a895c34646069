/*
 * Shows the user's playlists in a divided vertical list so that a piece of media can be added to
 * one of them. The media given through setMedia is passed, together with this fragment, to
 * GrabPlaylistAdapter when the view is created.
 */
package com.evnelix.plugdj.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.ui.adapters.GrabPlaylistAdapter
import com.evnelix.plugdj.ui.views.DividerItemDecoration

class AddMediaFragment : Fragment() {

    private var media: PDJMedia? = null

    /**
     * Call this before the view is created, because media is read only once, when the adapter is
     * built; otherwise the adapter receives null.
     */
    fun setMedia(media: PDJMedia) {
        this.media = media
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_grab, container, false)
        val activity = this.activity!!
        // If the host activity is finishing, the list gets no layout manager or adapter, but the
        // inflated view is still returned.
        if (!activity.isFinishing) {
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.playlists_rv)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(DividerItemDecoration(activity, null))
            recyclerView.adapter = GrabPlaylistAdapter(this, media)
        } else {
            PlugDJ.logDebug("Activity is Finishing.")
        }
        return rootView
    }

    companion object {

        @JvmField
        var TAG = "ADD_MEDIA_FRAGMENT"
    }
}
