/*
 * Shows the current PlugDJ instance's ignored users in a RecyclerView, with a title and a count,
 * and lets the user stop ignoring one after a confirmation dialog. onCreateView copies the chat
 * manager's ignore list into a local list that the adapter shares, and then subscribes to
 * UserIgnoredEvent so that newly ignored users are appended. onDestroyView ends that subscription.
 * Confirming the dialog asks the chat manager to unignore the user; its callback removes the entry
 * on the main thread and updates the count.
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
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.UserIgnoredEvent
import com.evnelix.plugdj.api.model.IgnoredUser
import com.evnelix.plugdj.api.translation.PDJIgnoreListSection
import com.evnelix.plugdj.manager.AppEventManager.AppEventListener
import com.evnelix.plugdj.ui.adapters.IgnoredUserAdapter
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class IgnoreListFragment : Fragment(), AppEventListener {
    private lateinit var progressBar: MaterialProgressBar
    private lateinit var countView: TextView
    private lateinit var titleView: TextView
    private lateinit var listView: RecyclerView

    /**
     * Assigned only in onCreateView when a PlugDJ instance exists. It wraps the same ignoredUsers
     * list, so every change to that list must be followed by the matching notify call.
     */
    private lateinit var adapter: IgnoredUserAdapter

    // Localization
    private val ignoreListSection: PDJIgnoreListSection = PlugDJApplication.getTranslation().getIgnoreList()

    // State
    private val ignoredUsers = ArrayList<IgnoredUser>()

    /**
     * Only UserIgnoredEvent is handled; other events are ignored.
     */
    override fun onAppEvent(instance: PlugDJ, x: AppEvent?, o: Any?) {
        if (x is UserIgnoredEvent) {
            // The entry is looked up by id in the chat manager instead of being taken from the
            // event. This keeps the list holding the chat manager's IgnoredUser objects, which is
            // what indexOf matches on later.
            val user = instance.chatManager.getIgnoredUser(x.user.id)
            ignoredUsers.add(user)
            // The user is appended, so the new item's position is the last index. For example, if
            // the list grows from 2 to 3 users, position 2 is notified.
            adapter.notifyItemInserted(ignoredUsers.size - 1)

            countView.text = "" + ignoredUsers.size
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Whatever layout is inflated must provide the progressbar, title, count and list_rv ids
        // used below.
        val view = inflater.inflate(R.layout.fragment_community_ban_list, container, false)

        progressBar = view.findViewById(R.id.progressbar)
        titleView = view.findViewById(R.id.title)
        countView = view.findViewById(R.id.count)
        listView = view.findViewById(R.id.list_rv)

        titleView.text = ignoreListSection.TITLE

        // layout manager
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        layoutManager.isSmoothScrollbarEnabled = true
        listView.layoutManager = layoutManager



        // The list is read synchronously from the chat manager, so there is no loading state to
        // show.
        progressBar.visibility = View.GONE

        val dj = PlugDJ.getInstance()
        if (dj != null) {
            val chatManager = dj.chatManager

            // Retrieve ignore list
            val ignoredUsers = chatManager.ignoredUsers
            // The field outlives the view, so it is cleared first. Without this, a recreated view
            // would list every user twice.
            this@IgnoreListFragment.ignoredUsers.clear()
            this@IgnoreListFragment.ignoredUsers.addAll(ignoredUsers)

            countView.text = "" + this@IgnoreListFragment.ignoredUsers.size

            // Create adapter
            adapter = IgnoredUserAdapter(this@IgnoreListFragment.ignoredUsers, this::showUnignoreDialog)
            listView.adapter = adapter

            // Registered only after the adapter is assigned, so onAppEvent never reaches an
            // uninitialized adapter; without an instance nothing registers and no events arrive.
            dj.connectionManager.register(this, UserIgnoredEvent::class.java)
        }

        return view
    }

    override fun onDestroyView() {
        val dj = PlugDJ.getInstance()
        if (dj != null) {
            // Stops events from reaching views that are being torn down, and stops a later
            // onCreateView from registering this listener a second time.
            dj.connectionManager.unregister(this)
        }

        super.onDestroyView()
    }

    private fun showUnignoreDialog(viewHolder: RecyclerView.ViewHolder, ignoredUser: IgnoredUser, pos: Int) {
        // Context
        val context = this.context!!

        // The "%username%" placeholder in the dialog content is replaced with the user's name.
        val builder = MaterialDialog.Builder(context)
                .title(ignoreListSection.TITLE)
                .content(ignoreListSection.STOP_IGNORING_DIALOG_CONTENT.replace("%username%", ignoredUser.username))
                .positiveText(ignoreListSection.STOP_IGNORING_DIALOG_POSITIVE)
                .negativeText(ignoreListSection.STOP_IGNORING_DIALOG_NEGATIVE)
                .onPositive { _, _ ->
                    val dj = PlugDJ.getInstance()
                    if (dj != null) {
                        dj.chatManager.unignoreUserWithCallbacks(ignoredUser.id, {
                            // The list change, the adapter notification and the count update are
                            // posted together, so they all happen on the main thread.
                            PlugDJ.runOnMainThread(Runnable {
                                val removeIndex = ignoredUsers.indexOf(ignoredUser)
                                ignoredUsers.remove(ignoredUser)
                                // The index is found at callback time rather than taken from pos,
                                // because the list may have shifted since the dialog opened. If
                                // the user is already gone, indexOf returns -1, remove does
                                // nothing and no notification is sent.
                                if (removeIndex >= 0) adapter.notifyItemRemoved(removeIndex)

                                countView.text = "" + ignoredUsers.size
                            })

                            // Track
                            val application = activity?.application as? PlugDJApplication ?: return@unignoreUserWithCallbacks
                            application.tracker.send(
                                    HitBuilders.EventBuilder()
                                            .setCategory("User List")
                                            .setAction("Ignore List")
                                            .setLabel("Unignore User")
                                            .build())
                        }, null)
                    }
                }

        // Show dialog
        builder.show()
    }

    companion object {
        /**
         * Exposes TAG as a plain static field to Java callers.
         */
        @JvmField
        var TAG = "COMMUNITY_IGNORE_LIST_FRAGMENT"
    }
}
