/*
 * Shows a tabbed set of room lists (wait list, users, staff, bans, booth bans, mutes, ignores) and
 * swaps the matching child fragment into content_frame whenever a tab is selected. onCreateView
 * builds the tabs, inserts the three moderation tabs only for a room MANAGER or global
 * SITE_MODERATOR, selects the requested tab and registers for events; onDestroyView unregisters.
 * Role updates about the current user add or remove the moderation tabs at runtime. A room state
 * event replaces the whole fragment with a new instance that reopens the last tab index recorded
 * by showTab.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.community.lists.BanListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.BoothBanListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.CommunityMuteListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.IgnoreListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.StaffListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.StaffListFragment2
import com.evnelix.plugdj.ui.fragments.community.lists.WaitListFragment

class RightMenuFragment2 : Fragment(),
        WebSocketEventDispatcher.WebSocketEventListener,
        AppEventManager.AppEventListener {
    companion object {
        val TAG = "RIGHT_MENU_FRAGMENT"

        /**
         * The index travels in the arguments bundle under "selectedTab" so that onCreateView can
         * read it back. With no argument it defaults to the wait list, index 0.
         */
        fun newInstance(selectedTab: Int = 0) : RightMenuFragment2 {
            val fragment = RightMenuFragment2()
            val args = Bundle()
            args.putInt("selectedTab", selectedTab)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var tabs: TabLayout
    private lateinit var waitlistTab : TabLayout.Tab
    private lateinit var usersTab: TabLayout.Tab
    private lateinit var staffTab: TabLayout.Tab
    private lateinit var banTab : TabLayout.Tab
    private lateinit var waitlistBanTab: TabLayout.Tab
    private lateinit var muteTab: TabLayout.Tab
    private lateinit var ignoreTab: TabLayout.Tab
    /**
     * A fixed number per tab kind, from 0 to 6, assigned in showTab. recreateFragment passes it
     * on, so the rebuilt fragment tries to reopen the same tab.
     */
    private var selectedTab: Int = 0
    /**
     * Makes addBanTabs and removeBanTabs idempotent, so repeated role events neither insert
     * duplicate tabs nor remove tabs that are absent.
     */
    private var banTabsAdded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_right_menu, container, false)
        tabs = view.findViewById(R.id.tabs)

        val app = PlugDJ.getInstance()

        waitlistTab = tabs.newTab().setIcon(R.drawable.icon_rooms)
        usersTab = tabs.newTab().setIcon(R.drawable.icon_profile)
        staffTab = tabs.newTab().setIcon(R.drawable.icon_staff_list)
        // These three tabs are created even when they are never added, because showTab and
        // removeBanTabs compare against them. Reading an unset lateinit field would throw, for
        // example when showTab checks the ignore tab after passing banTab. addBanTabs replaces
        // them with fresh tabs.
        banTab = tabs.newTab().setIcon(R.drawable.icon_ban)
        waitlistBanTab = tabs.newTab().setIcon(R.drawable.icon_booth_ban_list)
        muteTab = tabs.newTab().setIcon(R.drawable.icon_mute_list)
        ignoreTab = tabs.newTab().setIcon(R.drawable.icon_ignore_list)
        // When the fragment was built without arguments, selectedTab stays 0.
        arguments?.let { selectedTab = it.getInt("selectedTab", 0) }
        PlugDJ.logDebug("2selected tab: $selectedTab")
        // Throws if the room state has no entry for the current user.
        val myUser = app.roomManager.roomState.getUser(app.me.id)!!
        tabs.addTab(waitlistTab)
        tabs.addTab(usersTab)
        tabs.addTab(staffTab)
        // The moderation tabs are added after the staff tab and before the ignore tab, so they sit
        // at positions 3 to 5.
        if(myUser.role.id >= PDJRoomRole.MANAGER.id || myUser.gRole.id >= PDJGlobalRole.SITE_MODERATOR.id) {
            addBanTabs()
        }
        tabs.addTab(ignoreTab)

        PlugDJ.logDebug("Creating RightMenuListsFragment - selected tab: $selectedTab")
        // An index past the end falls back to the first tab. For example, a non-moderator has 4
        // tabs, so a selectedTab of 5 gives null and tab 0 is selected.
        if(tabs.getTabAt(selectedTab) != null) {
            tabs.getTabAt(selectedTab)!!.select()
        } else {
            tabs.getTabAt(0)!!.select()
        }

        // The selection listener is attached only below, so select() above does not trigger it.
        // The initial content must therefore be shown here explicitly.
        val tab = tabs.getTabAt(selectedTab) ?: waitlistTab
        showTab(tab)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab)
            }
        })

        // ModStaffEvent and UserUpdateEvent arrive through the EventHandler overload of
        // onAppEvent. RoomStateEvent arrives through the AppEvent overload.
        app.sessionManager.register(this,
                ModStaffEvent::class.java,
                UserUpdateEvent::class.java)
        app.connectionManager.register(this,
                RoomStateEvent::class.java)

        val application = activity!!.application as PlugDJApplication
        application.tracker.send(HitBuilders.EventBuilder()
                .setCategory("User List")
                .setAction("View")
                .build())
        return view
    }

    override fun onDestroyView() {
        val app = PlugDJ.getInstance()
        // Unregistering here ties event delivery to the view's lifetime, because the handlers
        // touch tabs and view.
        if (app != null) {
            app.sessionManager.unregister(this)
            app.connectionManager.unregister(this)
        }
        super.onDestroyView()
    }

    private fun addBanTabs() {
        if(!banTabsAdded) {
            banTab = tabs.newTab().setIcon(R.drawable.icon_ban)
            waitlistBanTab = tabs.newTab().setIcon(R.drawable.icon_booth_ban_list)
            muteTab = tabs.newTab().setIcon(R.drawable.icon_mute_list)
            // Fixed positions 3, 4 and 5 assume that the wait list, users and staff tabs already
            // occupy positions 0 to 2.
            tabs.addTab(banTab, 3)
            tabs.addTab(waitlistBanTab, 4)
            tabs.addTab(muteTab, 5)
            banTabsAdded = true
        }
    }

    private fun removeBanTabs() {
        if(banTabsAdded) {
            // If a moderation tab is showing, tab 0 is selected first. The listener then runs
            // showTab, so the content switches to the wait list before those tabs disappear.
            if(tabs.getTabAt(tabs.selectedTabPosition)!! == banTab
                    || tabs.getTabAt(tabs.selectedTabPosition)!! == waitlistBanTab
                    || tabs.getTabAt(tabs.selectedTabPosition)!! == muteTab) {
                tabs.getTabAt(0)!!.select()
            }

            tabs.removeTab(banTab)
            tabs.removeTab(waitlistBanTab)
            tabs.removeTab(muteTab)
            banTabsAdded = false
        }
    }

    /**
     * Matches the tab by comparison against the stored tab fields. A tab matching none of them
     * leaves the transaction empty and selectedTab unchanged, but an analytics event is still
     * sent. Every call creates a new child fragment instance.
     */
    private fun showTab(tab: TabLayout.Tab) {
        val eventBuilder = HitBuilders.EventBuilder()
                .setCategory("User List")
                .setLabel("View")

        val ft = childFragmentManager.beginTransaction()
        if (tab == waitlistTab) {
            selectedTab = 0
            eventBuilder.setAction("Wait List")
            ft.replace(R.id.content_frame, WaitListFragment(), WaitListFragment.TAG)
        } else if (tab == usersTab) {
            selectedTab = 1
            eventBuilder.setAction("Currently Here")
            ft.replace(R.id.content_frame, StaffListFragment(), StaffListFragment.TAG)
        } else if (tab == staffTab) {
            selectedTab = 2
            eventBuilder.setAction("Staff List")
            ft.replace(R.id.content_frame, StaffListFragment2(), StaffListFragment2.TAG)
        } else if (tab == banTab) {
            selectedTab = 3
            eventBuilder.setAction("Ban List")
            ft.replace(R.id.content_frame, BanListFragment(), BanListFragment.TAG)
        } else if (tab == waitlistBanTab) {
            selectedTab = 4
            eventBuilder.setAction("Booth Ban List")
            ft.replace(R.id.content_frame, BoothBanListFragment(), BoothBanListFragment.TAG)
        } else if (tab == muteTab) {
            selectedTab = 5
            eventBuilder.setAction("Mute List")
            ft.replace(R.id.content_frame, CommunityMuteListFragment(), CommunityMuteListFragment.TAG)
        } else if (tab == ignoreTab) {
            selectedTab = 6
            eventBuilder.setAction("Ignore List")
            ft.replace(R.id.content_frame, IgnoreListFragment(), IgnoreListFragment.TAG)
        }
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        // The replacement is scheduled, not applied immediately.
        ft.commit()

        val application = activity!!.application as PlugDJApplication
        application.tracker.send(eventBuilder.build())
    }

    /**
     * The type of obj depends on the event: a PDJRoomUser for UserUpdateEvent, or a
     * ModStaffEvent.ModStaff for ModStaffEvent.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, room: PDJRoomState?, obj: Any?) {
        when(event) {
            is UserUpdateEvent -> {
                val update = obj as PDJRoomUser
                // Updates about other users are ignored.
                if(PlugDJ.getInstance().me.id == update.id) {
                    // Same rule as in onCreateView: room role MANAGER or global role SITE_MODERATOR.
                    if(update.role.id >= PDJRoomRole.MANAGER.id || update.gRole.id >= PDJGlobalRole.SITE_MODERATOR.id) {
                        addBanTabs()
                    } else {
                        removeBanTabs()
                    }
                }
            }
            is ModStaffEvent -> {
                // find returns null when the current user is not in the update, and then the tabs
                // are left as they are.
                val roleUpdate = (obj as ModStaffEvent.ModStaff).users.find { it.userId == PlugDJ.getInstance().me.id }
                roleUpdate?.let {
                    // Same rule as in onCreateView: room role MANAGER or global role SITE_MODERATOR.
                    if(it.newRole >= PDJRoomRole.MANAGER.id || PlugDJ.getInstance().me.gRole.id >= PDJGlobalRole.SITE_MODERATOR.id) {
                        addBanTabs()
                    } else {
                        removeBanTabs()
                    }
                }
            }
        }
    }

    /**
     * Only RoomStateEvent is handled; other connection events are ignored.
     */
    override fun onAppEvent(instance: PlugDJ, event: AppEvent?, data: Any?) {
        when(event) {
            is RoomStateEvent -> {
                recreateFragment()
            }
        }
    }

    private fun recreateFragment() {
        PlugDJ.logDebug("Recreating RightMenuListsFragment - selected tab: $selectedTab")
        // The parent container's id is the replace target, so the new instance takes this
        // fragment's slot in the activity's fragment manager. This throws if the view no longer
        // exists.
        val parent = view!!.parent as ViewGroup
        val fm = (activity as AppCompatActivity).supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(parent.id, newInstance(selectedTab), TAG)
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        // Allowing state loss lets the swap go through even when the event arrives after the
        // activity has saved its state, where commit() would throw.
        ft.commitAllowingStateLoss()
    }
}
