/*
 * Shows the room's ban list in a vertical RecyclerView, lets sufficiently ranked users lift a ban,
 * and reloads the list whenever a moderator ban event arrives. onCreateView inflates the views,
 * asks the room manager for bans, and subscribes to ModBanEvent; the fetch callback fills the
 * shared bans list and creates the adapter. Tapping a row may open a confirm dialog whose positive
 * action calls unban and removes that row. The bans list is shared by the adapter, the click
 * handler and the event refresh, and every write to it happens inside a runOnMainThread block.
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
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.backend.model.BanArrayModel
import com.evnelix.plugdj.api.backend.model.StringArrayModel
import com.evnelix.plugdj.api.events.ModBanEvent
import com.evnelix.plugdj.api.model.PDJBan
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.adapters.BanListAdapter
import com.evnelix.plugdj.utils.Callback
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class BanListFragment : Fragment(), WebSocketEventDispatcher.WebSocketEventListener {

    companion object {
        /**
         * Exposes TAG as a plain static field to Java callers instead of through a getter.
         */
        @JvmField
        var TAG = "COMMUNITY_BAN_LIST_FRAGMENT"
    }

    /**
     * Read once when the fragment is constructed; it supplies the title, the unban dialog texts,
     * and is handed to the adapter.
     */
    private val banListSection = PlugDJApplication.getTranslation().banList

    private lateinit var progressBar: MaterialProgressBar
    private lateinit var countView: TextView
    private lateinit var titleView: TextView
    private lateinit var listView: RecyclerView
    private lateinit var adapter: BanListAdapter

    /**
     * The same list object is passed to the adapter, and each change to it is followed by a notify
     * call and a count update.
     */
    private val bans = mutableListOf<PDJBan>()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_community_ban_list, group, false)

        progressBar = v.findViewById(R.id.progressbar)
        titleView = v.findViewById(R.id.title)
        countView = v.findViewById(R.id.count)
        listView = v.findViewById(R.id.list_rv)

        titleView.text = banListSection.TITLE

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        layoutManager.isSmoothScrollbarEnabled = true
        listView.layoutManager = layoutManager

        // With no PlugDJ instance, nothing is fetched and no subscription is made, so the progress
        // bar stays visible.
        PlugDJ.getInstance()?.let {
            it.roomManager.fetchBans(object : Callback<BanArrayModel> {
                override fun call(o: BanArrayModel?) {
                    onBansLoaded(o as BanArrayModel)
                }

                private fun onBansLoaded(x: BanArrayModel) {
                    // The list and views are only touched on the main thread, so the result
                    // handling is posted there.
                    PlugDJ.runOnMainThread(Runnable {
                        bans.clear()
                        bans.addAll(x.data.asList())
                        countView.text = "${bans.size}"
                        PlugDJ.logDebug("Loaded ${bans.size} bans")

                        progressBar.visibility = View.GONE

                        // The adapter exists only from here on, after the first load; onAppEvent
                        // checks isInitialized because a ban event can arrive before this point.
                        adapter = BanListAdapter(bans, this@BanListFragment::onUserClick, banListSection)
                        listView.adapter = adapter
                        adapter.notifyDataSetChanged()
                    })

                }
            })

            // Subscribes to ModBanEvent so onAppEvent can refresh the list. onDestroy removes
            // this registration.
            it.sessionManager.register(this, ModBanEvent::class.java)
        }
        return v
    }

    private fun onUserClick(holder: RecyclerView.ViewHolder, ban: PDJBan, pos: Int) {
        PlugDJ.getInstance()!!.let {
            val room = it.roomManager
            val me = room.roomState.getUser(it.me.id)!!

            // Only a room role id at or above MANAGER's, or a global role id at or above
            // BRAND_AMBASSADOR's, opens the dialog; other users' taps do nothing.
            if (me.role.id >= PDJRoomRole.MANAGER.id || me.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id) {
                MaterialDialog.Builder(context!!)
                        .title(banListSection.UNBAN_DIALOG_TITLE)
                        .content(banListSection.UNBAN_DIALOG_CONTENT
                                .replace("%username%", ban.username))
                        .positiveText(banListSection.UNBAN_DIALOG_POSITIVE)
                        .negativeText(banListSection.UNBAN_DIALOG_NEGATIVE)
                        .onPositive { _, _ ->
                            PlugDJ.getInstance()?.let {
                                it.roomManager.unban(ban, object : Callback<StringArrayModel> {
                                    override fun call(o: StringArrayModel?) {
                                        onUnbanned(o as StringArrayModel)
                                    }

                                    private fun onUnbanned(ls: StringArrayModel) {
                                        PlugDJ.runOnMainThread(Runnable {
                                            // The index is taken before removal so
                                            // notifyItemRemoved gets the row's old position, e.g.
                                            // removing position 3 of 10 rows leaves a count of 9;
                                            // if the ban is no longer in the list, i is -1 and
                                            // only the count text is refreshed.
                                            val i = bans.indexOf(ban)
                                            bans.remove(ban)
                                            if (i >= 0) adapter.notifyItemRemoved(i)
                                            countView.text = "${bans.size}"
                                        })

                                        // The analytics hit is sent only while the fragment has an
                                        // activity; this return leaves onUnbanned but does not
                                        // cancel the list update already posted.
                                        val activity = this@BanListFragment.activity ?: return
                                        val tracker = (activity.application as PlugDJApplication).tracker
                                        tracker.send(HitBuilders.EventBuilder()
                                                .setCategory("User List")
                                                .setAction("Ban List")
                                                .setLabel("Unban User from Room").build())
                                    }

                                }, null)
                            }
                        }.show()

            }
        }

    }

    /**
     * Unregistering before super stops further ban events from reaching a destroyed fragment.
     */
    override fun onDestroy() {
        PlugDJ.getInstance()?.let {
            it.sessionManager.unregister(this)
        }

        super.onDestroy()
    }

    override fun onAppEvent(instance: PlugDJ, x: EventHandler?, state: PDJRoomState?, o: Any?) {
        // Only ModBanEvent triggers work here, and it refetches the whole list rather than
        // patching single entries.
        if (x is ModBanEvent) {
            instance.roomManager.fetchBans(object : Callback<BanArrayModel> {
                override fun call(o: BanArrayModel?) {
                    onBansLoaded(o as BanArrayModel)
                }

                private fun onBansLoaded(banArray: BanArrayModel) {
                    PlugDJ.runOnMainThread(Runnable {
                        val list = banArray.data.asList()
                        bans.clear()
                        bans.addAll(list)
                        // If the first load has not created the adapter yet, the list is still
                        // filled and the adapter created later will show it.
                        if (this@BanListFragment::adapter.isInitialized) adapter.notifyDataSetChanged()
                        countView.text = "${bans.size}"
                    })
                }
            })
        }
    }
}
