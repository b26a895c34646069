/*
 * Shows the room's booth ban list in a RecyclerView, loads it from the room manager when the view
 * is built, and reloads it whenever a ModWaitListBanEvent reaches this fragment through the
 * session manager. Network callbacks move to the main thread with PlugDJ.runOnMainThread before
 * touching the shared bans list or any view. The adapter's row callback opens an unban dialog,
 * shown only to room managers or higher global roles, which calls unbanFromBooth and drops the row
 * once the call returns. The listener is registered in onCreateView and unregistered in onDestroy.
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

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.backend.model.BoothBanArrayModel
import com.evnelix.plugdj.api.backend.model.StringArrayModel
import com.evnelix.plugdj.api.events.ModWaitListBanEvent
import com.evnelix.plugdj.api.model.PDJBoothBan
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.RoomManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.BoothBanAdapter
import com.evnelix.plugdj.utils.Callback

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class BoothBanListFragment : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {

    /**
     * Set only when the first fetch returns, so an event-driven reload can run before it exists;
     * onAppEvent checks isInitialized for that reason.
     */
    private lateinit var adapter: BoothBanAdapter
    private lateinit var progressBar: MaterialProgressBar
    private lateinit var countView: TextView
    private lateinit var titleView: TextView
    private lateinit var listView: RecyclerView
    private val banListSection = PlugDJApplication.getTranslation().boothBanList
    /**
     * Backing list handed to the adapter and changed in place, so clear, addAll and remove are
     * seen by the adapter without building a new one.
     */
    private val bans = mutableListOf<PDJBoothBan>()

    companion object {
        // JvmField exposes TAG as a plain static field to Java callers.
        @JvmField
        var TAG = "COMMUNITY_BOOTH_BAN_LIST_FRAGMENT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_community_ban_list, container, false)

        progressBar = view.findViewById(R.id.progressbar)
        titleView = view.findViewById(R.id.title)
        countView = view.findViewById(R.id.count)
        listView = view.findViewById(R.id.list_rv)

        titleView.text = banListSection.TITLE

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        linearLayoutManager.isAutoMeasureEnabled = true
        linearLayoutManager.isSmoothScrollbarEnabled = true
        listView.layoutManager = linearLayoutManager

        // If no instance exists, nothing is fetched or registered and the progress bar stays
        // visible.
        val pDJ: PlugDJ? = PlugDJ.getInstance()

        pDJ?.let {
            it.roomManager.fetchBoothBans(object : Callback<BoothBanArrayModel> {
                override fun call(o: BoothBanArrayModel?) {
                    // The cast throws if the callback delivers null.
                    val banArrayModel = o as BoothBanArrayModel

                    // Views and the shared list are only changed on the main thread, as the fetch
                    // callback may run elsewhere.
                    PlugDJ.runOnMainThread(Runnable {
                        bans.clear()
                        bans.addAll(banArrayModel.data.asList())
                        // String concatenation turns the count into text, so 3 bans show "3".
                        countView.text = "" + bans.size
                        PlugDJ.logDebug("Loaded " + bans.size + " waitlist bans")

                        progressBar.visibility = View.GONE

                        // The lambda passes the row's holder, ban and position on to
                        // showUnbanDialog.
                        adapter = BoothBanAdapter(bans, { holder: RecyclerView.ViewHolder, ban: PDJBoothBan, position: Int ->
                            run {
                                showUnbanDialog(holder, ban, position)
                            }
                        }
                                , banListSection)
                        listView.adapter = adapter
                        adapter.notifyDataSetChanged()
                    })

                }
            })

            // Registration makes onAppEvent fire on booth ban events so the list can be refetched.
            it.sessionManager.register(this, ModWaitListBanEvent::class.java)
        }

        return view
    }

    private fun showUnbanDialog(holder: RecyclerView.ViewHolder, ban: PDJBoothBan, position: Int) {
        val pDJ: PlugDJ = PlugDJ.getInstance()
        val roomManager: RoomManager = pDJ.roomManager
        // The double-bang below throws if the current user is missing from the room state.
        val botStateUser: PDJRoomUser? = roomManager.roomState.getUser(pDJ.me.id)

        // Only room managers and brand ambassadors (or higher) may lift booth bans
        if (botStateUser!!.role.id >= PDJRoomRole.MANAGER.id || botStateUser.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id) {

            // Requires the fragment to be attached; a detached fragment throws here.
            val context = context!!
            MaterialDialog.Builder(context).title(banListSection.UNBAN_DIALOG_TITLE)
                    .content(banListSection.UNBAN_DIALOG_CONTENT.replace("%username%", ban.username))
                    .positiveText(banListSection.UNBAN_DIALOG_POSITIVE).negativeText(banListSection.UNBAN_DIALOG_NEGATIVE)

                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            val pDJ: PlugDJ? = PlugDJ.getInstance()
                            pDJ?.let {
                                it.roomManager.unbanFromBooth(ban, object: Callback<StringArrayModel> {
                                    override fun call(o: StringArrayModel?) {
                                        val result: StringArrayModel = o as StringArrayModel

                                        PlugDJ.runOnMainThread(Runnable {
                                            // The index is read before removal because
                                            // notifyItemRemoved needs the old position. The
                                            // position passed into the dialog is not used, since a
                                            // refetch may have moved rows. If a refresh already
                                            // dropped the ban, the index is -1 and no notify is
                                            // sent. A ban at index 2 of 5 gives
                                            // notifyItemRemoved(2) and a count of "4".
                                            val index = bans.indexOf(ban)
                                            bans.remove(ban)
                                            if (index >= 0) adapter.notifyItemRemoved(index)
                                            countView.text = "" + bans.size
                                        })

                                        // With no attached activity, or an application of another
                                        // type, the tracker is null and no hit is sent.
                                        val t = (activity?.application as? PlugDJApplication)?.tracker
                                        t?.send(HitBuilders.EventBuilder().setCategory("User List").setAction("Booth Ban List").setLabel("Unban User from Booth").build())
                                    }
                                }, null)
                            }
                        }
                    }).show()
        }
    }

    override fun onDestroy() {
        val pDJ: PlugDJ? = PlugDJ.getInstance()
        pDJ?.let {
            // Unregistering stops later events from reaching a destroyed fragment's views.
            it.sessionManager.unregister(this)
        }
        super.onDestroy()
    }

    override fun onAppEvent(plugDJ: PlugDJ, event: EventHandler?, roomState: PDJRoomState?, data: Any?) {
        // Every other event type is ignored.
        if (event is ModWaitListBanEvent) {
            plugDJ.roomManager.fetchBoothBans(object: Callback<BoothBanArrayModel> {
                override fun call(o: BoothBanArrayModel?) {
                    val banArrayModel = o as BoothBanArrayModel
                    PlugDJ.runOnMainThread(Runnable {
                        // The whole list is replaced, so notifyDataSetChanged is used rather than
                        // per-item notices, as any position may change.
                        val boothBans = banArrayModel.data.asList()

                        bans.clear()
                        bans.addAll(boothBans)
                        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                        countView.text = "" + bans.size
                    })
                }
            })
        }
    }
}
