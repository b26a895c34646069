/*
 * Shows the room's current users as a vertical list and keeps that list in step with live room
 * events. onCreateView reads the room state once, builds the users list and the adapter with a
 * click callback, then registers for seven event types. onAppEvent changes or re-sorts users
 * according to the event type, then sends the matching row notifications to the adapter. onDestroy
 * unregisters. Events must not be handled before onCreateView has assigned the lateinit fields.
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
import com.evnelix.plugdj.api.events.GrabEvent
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.UserJoinEvent
import com.evnelix.plugdj.api.events.UserLeaveEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.events.VoteEvent
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.RoomUserList
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.RoomUserAdapter
import com.evnelix.plugdj.ui.fragments.community.CommunityFragment

class StaffListFragment : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {

    companion object {
        @JvmField var TAG = "COMMUNITY_STAFF_LIST_FRAGMENT"
    }

    private lateinit var titleView: TextView
    private lateinit var userListView: RecyclerView
    /**
     * Positions in this list are the row indices passed to every adapter notify call.
     */
    private lateinit var users: MutableList<PDJRoomUser>
    private lateinit var adapter: RoomUserAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_community_list, container, false)

        titleView = view.findViewById(R.id.title)
        userListView = view.findViewById(R.id.list_rv)

        // The state is read only here; later changes arrive through onAppEvent.
        val state = PlugDJ.getInstance().roomManager.roomState

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        layoutManager.isSmoothScrollbarEnabled = true
        userListView.layoutManager = layoutManager

        users = RoomUserList(state.users)
        PlugDJ.logDebug("Room users: $users")

        adapter = RoomUserAdapter(state, users, this::onUserClick)
        userListView.adapter = adapter

        // Registration comes after users and adapter are assigned, so events handled after this
        // point find both lateinit fields set.
        PlugDJ.getInstance().sessionManager.register(this, UserJoinEvent::class.java, UserLeaveEvent::class.java, UserUpdateEvent::class.java, VoteEvent::class.java, GrabEvent::class.java, AdvanceEvent::class.java, ModStaffEvent::class.java)

        return view
    }

    private fun onUserClick(holder: RecyclerView.ViewHolder, user: PDJRoomUser, pos: Int) {
        // This needs a CommunityFragment registered under this tag, because the result is cast to
        // that type without a check.
        val parentFragment = activity!!.supportFragmentManager.findFragmentByTag("COMMUNITY_FRAGMENT")
        (parentFragment as CommunityFragment).showUserMenu(user)

        (activity!!.application as PlugDJApplication)
                .tracker
                .send(HitBuilders
                        .EventBuilder()
                        .setCategory("User List")
                        .setAction("Currently Here")
                        .setLabel("User Rollover")
                        .build())
    }

    /**
     * Scans linearly and returns the first match, or null when no user has this id.
     */
    private fun findUserById(id: Int): PDJRoomUser? {
        return users.firstOrNull { it.id == id }
    }

    override fun onDestroy() {
        // The safe calls let unregistering pass when the instance or its session manager is null.
        PlugDJ.getInstance()?.sessionManager?.unregister(this)
        super.onDestroy()
    }

    /**
     * Each handler type has its own block, and the type of data depends on the event.
     */
    override fun onAppEvent(instance: PlugDJ, handler: EventHandler?, state: PDJRoomState?, data: Any?) {
        if (handler is UserLeaveEvent) {
            // Here data is the leaving user's id, and an id of 0 is ignored; an unknown id makes
            // indexOf(null) return -1, which the next line rejects.
            if (data as Int == 0) return
            val userIndex = users.indexOf(findUserById(data))
            if (userIndex < 0) return
            users.removeAt(userIndex)
            adapter.notifyItemRemoved(userIndex)
        }

        if (handler is UserJoinEvent) {
            // This snapshot is taken before any change, so rows can be compared after the sort.
            val previousUsers = ArrayList<PDJRoomUser>(users)

            data as PDJRoomUser

            // Skip users that are already listed
            if (previousUsers.contains(data)) {
                return
            }

            users.add(data)
            // Adding the user to the snapshot too keeps both lists the same length. For example,
            // users [A, C] plus B gives [A, C, B] and an insert at row 2; if the sort gives [A, B,
            // C], rows 1 and 2 differ from the snapshot and are refreshed.
            previousUsers.add(data)

            adapter.notifyItemInserted(users.size - 1)

            users.sort()

            // Refresh every row whose user moved while sorting
            val changedValues = ArrayList<Int>()
            for (i in users.indices) {
                if (users[i] != previousUsers[i]) changedValues.add(i)
            }
            for (i in changedValues) adapter.notifyItemChanged(i)
        }

        if (handler is UserUpdateEvent) {
            val previousUsers = ArrayList<PDJRoomUser>(users)

            // The cast lets indexOf accept data of type Any?; if data is not in the list, the
            // index is -1.
            adapter.notifyItemChanged((users as List<Any?>).indexOf(data))

            users.sort()

            val changedValues = ArrayList<Int>()
            for (i in users.indices) {
                if (users[i] != previousUsers[i]) changedValues.add(i)
            }
            for (i in changedValues) adapter.notifyItemChanged(i)
        }

        if (handler is ModStaffEvent) {
            val previousUsers = ArrayList<PDJRoomUser>(users)

            users.sort()

            val changedValues = ArrayList<Int>()
            for (i in users.indices) {
                if (users[i] != previousUsers[i]) changedValues.add(i)
            }
            for (i in changedValues) adapter.notifyItemChanged(i)

            // After the re-sort, this also refreshes the rows of the users named in the event,
            // each looked up by userId.
            for (user in (data as ModStaffEvent.ModStaff).users) {
                adapter.notifyItemChanged(users.indexOf(findUserById(user.userId)))
            }
        }

        if (handler is VoteEvent) {
            // The vote carries a voter id, and a row is refreshed only if that user is listed.
            val user = findUserById((data as VoteEvent.Vote).id)
            if (user != null) {
                val userIndex = users.indexOf(user)
                adapter.notifyItemChanged(userIndex)
            }
        }

        if (handler is GrabEvent) {
            val user = findUserById(data as Int)
            if (user != null) {
                val userIndex = users.indexOf(user)
                adapter.notifyItemChanged(userIndex)
            }
        }

        if (handler is AdvanceEvent) {
            // This refreshes every row; with an empty list the range 0..-1 is empty.
            for (i in 0..(users.size - 1)) {
                adapter.notifyItemChanged(i)
            }
        }
    }
}
