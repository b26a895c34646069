/*
 * Shows the room's staff in a vertical RecyclerView under a translated title and keeps the list
 * current. onCreateView builds the adapter from the room manager's current room state and
 * subscribes this fragment to ModStaffEvent through the session manager. onAppEvent then rebuilds
 * the adapter for each such event, and onDestroy ends the subscription. Tapping a user opens the
 * user menu on the CommunityFragment tagged COMMUNITY_FRAGMENT and sends an analytics event.
 */
package com.evnelix.plugdj.ui.fragments.community.lists

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.translation.PDJStaffSection
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.StaffListAdapter
import com.evnelix.plugdj.ui.fragments.community.CommunityFragment

class StaffListFragment2 : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {
    private lateinit var titleView: TextView
    private lateinit var listView: RecyclerView
    private lateinit var adapter: StaffListAdapter
    /**
     * Fetched once when the fragment is constructed and shared by the title and the adapter.
     */
    private val staff : PDJStaffSection = PlugDJApplication.getTranslation().staff

    companion object {
        var TAG = "COMMUNITY_STAFF_LIST_FRAGMENT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_community_list, container, false)
        titleView = view.findViewById(R.id.title)
        listView = view.findViewById(R.id.list_rv)

        val instance = PlugDJ.getInstance()
        val roomManager = instance.roomManager
        val roomState = roomManager.roomState

        titleView.text = staff.TITLE

        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mLayoutManager.isAutoMeasureEnabled = true
        mLayoutManager.isSmoothScrollbarEnabled = true
        listView.layoutManager = mLayoutManager

        // The adapter receives the room state read during this onCreateView call, and user clicks
        // are routed back through onUserClick.
        adapter = StaffListAdapter(roomState, this::onUserClick, staff)

        listView.adapter = adapter

        // Registers only after the adapter is assigned, so onAppEvent never touches an
        // uninitialised adapter. Only ModStaffEvent is requested, and the registration lasts until
        // onDestroy.
        PlugDJ.getInstance().sessionManager.register(this, ModStaffEvent::class.java)

        return view
    }

    private fun onUserClick(holder: RecyclerView.ViewHolder, user: PDJRoomUser, position: Int) {
        // Needs the fragment to be attached and a CommunityFragment registered under the tag
        // COMMUNITY_FRAGMENT, otherwise the non-null assertion or the cast throws.
        val fm = activity!!.supportFragmentManager
        (fm.findFragmentByTag("COMMUNITY_FRAGMENT") as CommunityFragment).showUserMenu(user)

        (activity!!.application as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("User List").setAction("Staff List").setLabel("User Rollover").build())
    }

    override fun onDestroy() {
        // The safe call skips unregistering when getInstance returns null.
        PlugDJ.getInstance()?.let { it.sessionManager.unregister(this) }
        super.onDestroy()
    }

    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, roomState: PDJRoomState?, addedUids: Any?) {
        // Other event types and the remaining arguments are ignored.
        if (event is ModStaffEvent) {
            adapter.rebuild()
        }
    }
}
