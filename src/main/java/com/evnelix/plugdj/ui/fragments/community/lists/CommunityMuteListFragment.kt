/*
 * Shows the room's current mutes in a countdown list and lets users with enough rank lift a mute.
 * The view is built in onCreateView, which fetches the mutes and registers for mute events. It
 * also starts a one-second timer on the shared scheduler. Every change to the list is made on the
 * main thread. Each change edits the same mutes list the adapter was built with, followed by a
 * matching adapter notification. onDestroy stops the timer and unregisters, so the two steps are
 * paired with onCreateView.
 */
package com.evnelix.plugdj.ui.fragments.community.lists

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.events.ModMuteEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJMute
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.translation.PDJMuteListSection
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.MuteListAdapter

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * Receives room events through WebSocketEventDispatcher so a new mute refreshes the list.
 */
class CommunityMuteListFragment : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {
    private lateinit var adapter: MuteListAdapter
    private lateinit var progressBar: MaterialProgressBar
    private lateinit var countText: TextView
    private lateinit var titleText: TextView
    private lateinit var listRecycler: RecyclerView
    /**
     * Handle of the countdown timer, kept so it can be cancelled in onDestroy.
     */
    private var refreshTask: ScheduledFuture<*>? = null
    private val muteListSection: PDJMuteListSection = PlugDJApplication.getTranslation().muteList
    /**
     * Shared with the adapter by reference, so it may only be edited on the main thread and each
     * edit needs a matching adapter notify call.
     */
    private val mutes: MutableList<PDJMute> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_community_ban_list, container, false)
        progressBar = view.findViewById(R.id.progressbar)
        titleText = view.findViewById(R.id.title)
        countText = view.findViewById(R.id.count)
        listRecycler = view.findViewById(R.id.list_rv)
        titleText.text = muteListSection.TITLE
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        layoutManager.isSmoothScrollbarEnabled = true
        listRecycler.layoutManager = layoutManager
        val itemAnimator = listRecycler.itemAnimator
        // Rows change every second, so change animations are turned off.
        if (itemAnimator is SimpleItemAnimator) itemAnimator.supportsChangeAnimations = false
        PlugDJ.getInstance()?.let {
            // The adapter is created only after the first fetch, which is why later code checks
            // whether it is initialized.
            it.roomManager.fetchMutes({
                PlugDJ.runOnMainThread({
                    mutes.clear()
                    mutes.addAll(it.data.asList())
                    countText.text = "" + mutes.size
                    PlugDJ.logDebug("Loaded " + mutes.size + " mutes")
                    progressBar.visibility = View.GONE
                    // The adapter wraps this same mutes list rather than a copy of it.
                    adapter = MuteListAdapter(mutes, this::onUserClick, muteListSection)
                    listRecycler.adapter = adapter
                    adapter.notifyDataSetChanged()
                })
            })
            // A ModMuteEvent makes onAppEvent fetch the whole list again.
            it.sessionManager.register(this, ModMuteEvent::class.java)
        }
        // Counts every mute down by one second and drops the ones that have run out
        refreshTask?.cancel(false)
        // For example, a mute with expires 2 becomes 1 on the first tick and gets
        // notifyItemChanged. On the second tick it reaches 0 and is removed.
        refreshTask = PlugDJ.getScheduler().scheduleAtFixedRate(Runnable {
            PlugDJ.runOnMainThread(Runnable {
                // Before the first fetch finishes, ticks do nothing, so no time is counted down.
                if (::adapter.isInitialized && !mutes.isEmpty()) {
                    var i = 0
                    while (i < mutes.size) {
                        val mute = mutes[i]
                        mute.expires = mute.expires - 1
                        if (mutes[i].expires <= 0) {
                            // The index i is not advanced after a removal, so the row that moves
                            // up is still checked on this tick.
                            mutes.removeAt(i)
                            adapter.notifyItemRemoved(i)
                            countText.text = "" + mutes.size
                            // the following mute has moved into slot i
                            continue
                        }
                        adapter.notifyItemChanged(i)
                        i++
                    }
                }
            })
        }, 1, 1, TimeUnit.SECONDS)
        return view
    }

    /**
     * Reads the current user's room and global role and shows a confirmation dialog before
     * unmuting.
     */
    private fun onUserClick(holder: RecyclerView.ViewHolder, mute: PDJMute, position: Int) {
        val pdj = PlugDJ.getInstance()
        val roomManager = pdj.roomManager
        val me: PDJRoomUser? = roomManager.roomState.getUser(pdj.me.id)
        // Only managers and brand ambassadors or higher may unmute
        if (me!!.role.id >= PDJRoomRole.MANAGER.id || me.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id) {
            MaterialDialog.Builder(context!!)
                    .title(muteListSection.UNMUTE_DIALOG_TITLE)
                    .content(muteListSection.UNMUTE_DIALOG_CONTENT.replace("%username%", mute.username))
                    .positiveText(muteListSection.UNMUTE_DIALOG_POSITIVE)
                    .negativeText(muteListSection.UNMUTE_DIALOG_NEGATIVE)
                    .onPositive { _, _ ->
                        PlugDJ.getInstance()?.let {
                            // The second argument is the success callback, which removes the row
                            // and sends an analytics event.
                            it.roomManager.unmute(mute, {
                                PlugDJ.runOnMainThread({
                                    // The index is looked up at removal time, because the
                                    // countdown may have moved or already removed the row. A
                                    // result of -1 skips the notify call.
                                    val index: Int = mutes.indexOf(mute)
                                    mutes.remove(mute)
                                    if (index >= 0) adapter.notifyItemRemoved(index)
                                    countText.text = "" + mutes.size
                                })
                                (activity?.application as? PlugDJApplication)?.tracker?.send(HitBuilders.EventBuilder()
                                        .setCategory("User List")
                                        .setAction("Mute List")
                                        .setLabel("Unmute User")
                                        .build())
                            }, null)
                        }
                    }
                    .show()

        }
    }

    /**
     * cancel(true) also interrupts a tick that is running. Cancelling and unregistering both
     * happen only when a PlugDJ instance exists.
     */
    override fun onDestroy() {
        PlugDJ.getInstance()?.let {
            if (refreshTask != null) refreshTask!!.cancel(true)
            it.sessionManager.unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Any ModMuteEvent replaces the whole list with a fresh fetch instead of applying the single
     * change.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, state: PDJRoomState?, data: Any?) {
        if (event is ModMuteEvent) {
            instance.roomManager.fetchMutes({
                PlugDJ.runOnMainThread({
                    val list: List<PDJMute> = it.data.asList()
                    mutes.clear()
                    mutes.addAll(list)
                    // If the adapter does not exist yet, the list is still filled, and the first
                    // fetch will clear and reload it.
                    if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                    countText.text = "" + mutes.size
                })
            })
        }
    }

    companion object {
        /**
         * Exposes TAG to Java as a plain static field.
         */
        @JvmField
        var TAG: String = "COMMUNITY_MUTE_LIST_FRAGMENT"
    }
}
