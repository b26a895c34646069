/*
 * Shows a room's wait list lock, DJ cycle and minimum chat level as two switches and a spinner,
 * and sends user changes to the room manager while logging an analytics event for each.
 * onCreateView reads the current room state, builds the controls, wires their listeners and then
 * registers the fragment for five socket event types. After that, onAppEvent keeps the controls in
 * step with server updates until onDestroyView unregisters. Edit rights are worked out again on
 * user and staff events, so the controls can become enabled or disabled while the view is open.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.events.DjListCycleEvent
import com.evnelix.plugdj.api.events.DjListLockedEvent
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.RoomMinLevelChatUpdateEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.translation.PDJCommunitySettingsSection
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.views.PDJSwitch

class CommunitySettingsFragment : BaseFragment(), WebSocketEventDispatcher.WebSocketEventListener {

    companion object {
        @JvmField
        var TAG = "COMMUNITY_SETTINGS_FRAGMENT"
    }

    /**
     * Read once when the fragment is constructed, so every dialog text comes from the translation
     * loaded at that time.
     */
    private val communitySettings: PDJCommunitySettingsSection = PlugDJApplication.getTranslation().communitySettings

    private lateinit var waitlistSwitch: PDJSwitch
    private lateinit var djCycleSwitch: PDJSwitch
    private lateinit var chatLevelSpinner: Spinner

    /**
     * Runs only for the event classes registered in onCreateView, and it writes to views, so it
     * depends on those lateinit fields already being set.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, roomState: PDJRoomState, additionalData: Any?) {
        when (event) {

            is UserUpdateEvent,
            is ModStaffEvent -> {
                // Expects the current user to be in the room state and fails if not.
                val me = roomState.getUser(pdjActivity.plugDJ!!.me.id)!!

                // Rights are granted if either role is high enough, compared by numeric id: a
                // global role at or above BRAND_AMBASSADOR, or a room role at or above MANAGER.
                val hasUserRights = me.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id || me.role.id >= PDJRoomRole.MANAGER.id

                listOf(djCycleSwitch, waitlistSwitch, chatLevelSpinner)
                        .forEach {
                            it.isEnabled = hasUserRights
                        }
            }

            is DjListLockedEvent -> waitlistSwitch.setChecked(!roomState.booth.isLocked)

            is DjListCycleEvent -> djCycleSwitch.setChecked(roomState.booth.shouldCycle)

            is RoomMinLevelChatUpdateEvent -> {

                // Levels start at 1 and spinner positions at 0, so a minChatLevel of 3 selects
                // position 2.
                chatLevelSpinner.setSelection(roomState.meta.minChatLevel - 1)

            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_community_settings, container, false)

        val roomState = pdjActivity.plugDJ!!.roomManager.roomState
        val me = roomState.getUser(pdjActivity.plugDJ!!.me.id)!!

        val hasUserRights = me.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id || me.role.id >= PDJRoomRole.MANAGER.id

        val tracker = (activity!!.application as PlugDJApplication).tracker

        waitlistSwitch = view.findViewById(R.id.waitlist_switch)
        waitlistSwitch.isEnabled = hasUserRights
        // The switch shows "open", so checked means the booth is not locked.
        waitlistSwitch.setChecked(!roomState.booth.isLocked)

        waitlistSwitch.setOnSwitchClickListener(object : PDJSwitch.OnSwitchClickListener {
            override fun onSwitchClicked(checked: Boolean) {
                // An unchecked switch means the user is locking the list. The dialog gives three
                // choices: positive calls setRoomOptions(true, true), negative calls
                // setRoomOptions(true, false), and neutral or cancel undoes the toggle.
                if (!checked) {
                    MaterialDialog.Builder(waitlistSwitch.context)
                            .title(communitySettings.WAITLIST_LOCK_DIALOG_TITLE)
                            .stackingBehavior(StackingBehavior.ALWAYS)
                            .neutralText(communitySettings.WAITLIST_LOCK_DIALOG_NEUTRAL)
                            .positiveText(communitySettings.WAITLIST_LOCK_DIALOG_POSITIVE)
                            .negativeText(communitySettings.WAITLIST_LOCK_DIALOG_NEGATIVE)
                            .content(communitySettings.WAITLIST_LOCK_DIALOG_CONTENT)
                            .onPositive({ _, _ ->
                                pdjActivity.plugDJ!!.roomManager.setRoomOptions(true, true)
                                tracker.send(HitBuilders.EventBuilder().setCategory("Community Info/Settings")
                                        .setAction("Settings")
                                        .setLabel("Wait List Locked")
                                        .build())
                            })
                            .onNegative({ _, _ ->
                                pdjActivity.plugDJ!!.roomManager.setRoomOptions(true, false)
                                tracker.send(HitBuilders.EventBuilder().setCategory("Community Info/Settings")
                                        .setAction("Settings")
                                        .setLabel("Wait List Locked")
                                        .build())
                            })
                            .cancelListener {
                                // The switch has already flipped to off, so setting it to !checked
                                // (true) shows the list as unlocked again when nothing was sent.
                                waitlistSwitch.setChecked(!checked)
                            }
                            .onNeutral({ _, _ ->
                                waitlistSwitch.setChecked(!checked)
                            })
                            .build()
                            .show()

                } else {
                    // Unlock without dialog

                    pdjActivity.plugDJ!!.roomManager.setRoomOptions(false, false)

                    // Unlocking always passes false for both options.
                    tracker.send(HitBuilders.EventBuilder().setCategory("Community Info/Settings")
                            .setAction("Settings")
                            .setLabel("Wait List Unlocked")
                            .build())
                }
            }
        })

        djCycleSwitch = view.findViewById(R.id.cycle_switch)
        djCycleSwitch.isEnabled = hasUserRights
        djCycleSwitch.setChecked(roomState.booth.shouldCycle)
        djCycleSwitch.setOnSwitchClickListener(object : PDJSwitch.OnSwitchClickListener {
            override fun onSwitchClicked(checked: Boolean) {
                // The new state is sent at once, with no confirmation. The switch is later set
                // again from roomState when a DjListCycleEvent arrives.
                pdjActivity.plugDJ!!.roomManager.setDjCycle(checked)

                // One builder is shared, and only its label depends on the new state.
                val eventBuilder = HitBuilders.EventBuilder().setCategory("Community Info/Settings")
                        .setAction("Settings")
                if (checked) {
                    eventBuilder.setLabel("DJ Cycle On")
                } else {
                    eventBuilder.setLabel("DJ Cycle Off")
                }
                tracker.send(eventBuilder.build())
            }
        })

        chatLevelSpinner = view.findViewById(R.id.chat_level_spinner)

        // Only the global role matters here; a room manager without it still gets the shorter
        // list.
        val hasAmbassador = me.gRole.id >= PDJGlobalRole.BRAND_AMBASSADOR.id

        // The items are the levels 1 to 5. Without the ambassador role, getCount drops 2, so only
        // levels 1 to 3 appear.
        chatLevelSpinner.adapter = object : ArrayAdapter<Int>(chatLevelSpinner.context, android.R.layout.simple_spinner_dropdown_item, listOf(1, 2, 3, 4, 5)) {
            override fun getCount(): Int {
                return if (hasAmbassador) {
                    super.getCount()
                } else {
                    super.getCount() - 2
                }
            }
        }

        chatLevelSpinner.setSelection(roomState.meta.minChatLevel - 1)

        // The listener is attached on a later message-loop pass, so the selection made just above
        // is not reported as a user change and does not send an update.
        chatLevelSpinner.post {

            chatLevelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val level = position + 1

                    // Here roomState is the object captured in onCreateView. The check skips
                    // sending when the selection already matches, for example after onAppEvent
                    // applied a server update.
                    if (roomState.meta.minChatLevel != level) {
                        pdjActivity.plugDJ!!.roomManager.setMinChatLevel(level)
                        tracker.send(HitBuilders.EventBuilder().setCategory("Community Info/Settings")
                                .setAction("Settings")
                                .setLabel("Chat Level")
                                .build())
                    }

                }
            }
        }

        // Registration happens after every control is set up, so incoming events never reach
        // uninitialised views.
        pdjActivity.plugDJ?.sessionManager?.register(this, DjListLockedEvent::class.java, DjListCycleEvent::class.java,
                UserUpdateEvent::class.java,
                ModStaffEvent::class.java,
                RoomMinLevelChatUpdateEvent::class.java)

        return view
    }

    override fun onDestroyView() {
        // Unregistering before the view is torn down stops onAppEvent from touching views of a
        // destroyed layout.
        pdjActivity.plugDJ?.sessionManager?.unregister(this)
        super.onDestroyView()
    }
}
