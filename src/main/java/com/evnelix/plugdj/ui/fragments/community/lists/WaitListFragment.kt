/*
 * Shows the room's wait list of DJs in a RecyclerView and keeps it current from websocket events.
 * onCreateView builds the list, attaches a drag-sort helper, creates the adapter, enables moving
 * for users whose global or room role is high enough, and registers for four event types.
 * onAppEvent then either reloads the adapter's DJ ids or updates move permission, and onDestroy
 * removes the registration. A drag reorders the local wait list first, then sends the move through
 * the room manager.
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
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.events.DjListUpdateEvent
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.translation.PDJWaitlistSection
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.WaitlistAdapter
import com.evnelix.plugdj.ui.fragments.community.CommunityFragment
import com.evnelix.plugdj.ui.views.DragSortTouchHelper

class WaitListFragment : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {

    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: WaitlistAdapter
    /**
     * Translated wait-list strings, read once when the fragment is constructed.
     */
    private val waitlist: PDJWaitlistSection = PlugDJApplication.getTranslation().waitlist

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_community_list, container, false)

        titleView = view.findViewById<TextView>(R.id.title)
        recyclerView = view.findViewById<RecyclerView>(R.id.list_rv)

        val roomManager = PlugDJ.getInstance().roomManager
        val roomState = roomManager.roomState

        titleView.text = waitlist.TITLE

        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        mLayoutManager.isAutoMeasureEnabled = true
        mLayoutManager.isSmoothScrollbarEnabled = true

        // One helper serves as item decoration, touch listener and scroll listener, so all three
        // must be attached for drag sorting to work.
        val dragHelper = DragSortTouchHelper()
        recyclerView.layoutManager = mLayoutManager
        recyclerView.addItemDecoration(dragHelper)
        recyclerView.addOnItemTouchListener(dragHelper)
        recyclerView.addOnScrollListener(dragHelper.scrollListener)

        // Moves the dragged DJ to the new wait list position
        dragHelper.setOnMoveListener(object : DragSortTouchHelper.OnMoveListener {
            override fun onMove(mFrom: Int, mTo: Int) {
                // A drop on the same index is not a move, so no request or tracking event is sent.
                if (mFrom == mTo) return
                val pd = PlugDJ.getInstance()
                val rm = pd.roomManager
                val room = rm.roomState

                // The list holds user ids; the id at the old index is resolved to a user, and
                // nothing happens if that user is not in the room.
                val djID = room.booth.waitingDJs[mFrom]
                val user = room.getUser(djID)
                if (user != null) {
                    // Removing by id and reinserting at the target index reorders locally, e.g.
                    // [A, B, C] moved from 0 to 2 gives [B, C] then [B, C, A], so the list updates
                    // before the server answers.
                    room.booth.waitingDJs.remove(user.id)
                    room.booth.waitingDJs.add(mTo, user.id)
                    adapter.loadWaitingDjs(room.booth.waitingDJs)
                    pd.roomManager.kickUser(user, mTo)

                    val tracker = (activity!!.application as PlugDJApplication).tracker
                    tracker.send(HitBuilders.EventBuilder()
                            .setCategory("User List")
                            .setAction("Wait List")
                            .setLabel("Move User")
                            .build())
                }
            }
        })
        // Drags start only from views with this id inside each row.
        dragHelper.setDragHandleId(R.id.move)

        // Row clicks are forwarded to onUserClick, which opens the user menu.
        adapter = WaitlistAdapter(roomState, { holder: RecyclerView.ViewHolder, u: PDJRoomUser, i: Int ->
            onUserClick(holder, u, i)
        })
        recyclerView.adapter = adapter

        val user = roomState.getUser(PlugDJ.getInstance().me.id)
        if (user != null) {
            // Roles are compared by numeric id, so any global role at or above BRAND_AMBASSADOR,
            // or room role at or above MANAGER, enables dragging.
            if (user.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id
                    || user.role.id >= PDJRoomRole.MANAGER.id) {
                adapter.setMoveEnabled(true)
            }
        }

        val dj = PlugDJ.getInstance()
        // Paired with the unregister call in onDestroy, which keeps events from reaching this
        // fragment after it is destroyed.
        dj.sessionManager.register(this, DjListUpdateEvent::class.java, AdvanceEvent::class.java, UserUpdateEvent::class.java, ModStaffEvent::class.java)

        return view
    }

    private fun onUserClick(holder: RecyclerView.ViewHolder, u: PDJRoomUser, i: Int) {
        // The menu is owned by the parent community fragment found by tag; the cast throws if no
        // fragment is registered under that tag.
        val fd = activity!!.supportFragmentManager.findFragmentByTag("COMMUNITY_FRAGMENT") as CommunityFragment

        fd.showUserMenu(u)
    }

    override fun onDestroy() {
        val dj = PlugDJ.getInstance()
        dj?.sessionManager?.unregister(this)
        super.onDestroy()
    }

    companion object {
        @JvmField
        var TAG : String = "COMMUNITY_WAIT_LIST_FRAGMENT"
    }

    /**
     * All registered event types arrive here, and each branch below checks the type before reading
     * the untyped payload.
     */
    override fun onAppEvent(pd: PlugDJ, event: EventHandler?, room: PDJRoomState?, eventObject: Any?) {
        if (event is DjListUpdateEvent) {
            // For this event the payload is the list of waiting DJ ids (null when the list is
            // empty); the cast is unchecked.
            adapter.loadWaitingDjs(eventObject as List<Int>? ?: emptyList())
        }
        if (event is AdvanceEvent) {
            // On a DJ advance the list is reread from the room state, which must be non-null for
            // this event.
            adapter.loadWaitingDjs(room!!.booth.waitingDJs)
        }
        if (event is UserUpdateEvent) {
            // The updated user is the payload; only an update to the current user can change move
            // permission.
            val usr = eventObject!! as PDJRoomUser

            val p = PlugDJ.getInstance()
            if (p.me.id == usr.id) {
                if (usr.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id)
                    adapter.setMoveEnabled(usr.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id)
            }
        }
        if (event is ModStaffEvent) {
            val staffEvent = eventObject as ModStaffEvent.ModStaff
            // Only the entry for the current user matters; if the staff change does not include
            // them, move permission stays as it was, otherwise it follows whether the new room
            // role reaches MANAGER.
            val u = staffEvent.users.firstOrNull { it.userId == PlugDJ.getInstance().me.id }
            if (u != null) {
                adapter.setMoveEnabled(u.newRole >= PDJRoomRole.MANAGER.id)
            }
        }
    }
}
