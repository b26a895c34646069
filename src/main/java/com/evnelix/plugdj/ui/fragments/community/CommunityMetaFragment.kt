/*
 * Shows a bottom-sheet dialog for the current room: a toolbar with title, back button and
 * favourite toggle, plus two tabs that swap an information or a settings child fragment into one
 * content frame. onCreateView builds all of this from the room manager's room state. It also sends
 * analytics for staff viewers and for favourite toggles. It registers for room-name updates so
 * that onAppEvent can refresh the title, and onDestroyView unregisters that listener. show raises
 * the showing flag and onDismiss or onDestroyView lowers it, so isShowing reports whether the
 * sheet is up.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.events.RoomNameUpdateEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton

class CommunityMetaFragment : BottomSheetDialogFragment(), WebSocketEventDispatcher.WebSocketEventListener {
    private lateinit var tabLayout: TabLayout
    private lateinit var settingsTab: TabLayout.Tab
    private lateinit var infoTab: TabLayout.Tab
    /**
     * True from show until dismissal or view destruction; read only through isShowing.
     */
    private var showing = false
    private lateinit var toolbar: Toolbar
    private var optionButton: PlugIconOnlyButton? = null
    private var logoButton: PlugIconOnlyButton? = null
    private var stateSaved: Boolean = false

    private lateinit var titleView: TextView

    val isShowing: Boolean
        get() = showing

    /**
     * Only RoomNameUpdateEvent changes anything; any other event, or null, falls through the when
     * and is ignored.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, roomState: PDJRoomState, payload: Any?) {
        when (event) {
            is RoomNameUpdateEvent -> {
                // Reuses formatTitle, so the refreshed title gets the same entity unescaping and
                // %u/%r substitution as the first one.
                titleView.text = formatTitle(roomState.meta.name)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        PlugDJ.logInfo("onCreateView")

        // Requires the fragment to be attached to an activity, or the !! throws.
        val app = activity!!.application as PlugDJApplication
        val mTracker = app.tracker
        val v = View.inflate(context, R.layout.fragment_community_meta, container)

        tabLayout = v.findViewById(R.id.tabs)
        infoTab = tabLayout.newTab().setText("Information")
        settingsTab = tabLayout.newTab().setText("Settings")
        // The listener is attached before the tabs are added, so the first addTab, which selects a
        // tab on an empty TabLayout, already loads the information fragment.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                replaceTabFragment(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        tabLayout.addTab(infoTab)
        tabLayout.addTab(settingsTab)
        // This selects a tab that is already selected, which reaches the no-op onTabReselected, so
        // no second replace happens.
        tabLayout.getTabAt(0)!!.select()

        toolbar = v.findViewById(R.id.toolbar)
        val dj = PlugDJ.getInstance()
        val roomManager = dj.roomManager
        val roomState = roomManager.roomState

        // Only staff (global admins and room co-hosts or higher) are tracked viewing this screen
        val user = roomState.getUser(PlugDJ.getInstance()!!.me.id)!!
        if (user.gRole.id >= PDJGlobalRole.ADMIN.id || user.role.id >= PDJRoomRole.CO_HOST.id) {
            mTracker.send(HitBuilders.EventBuilder()
                .setCategory("Community Info/Settings")
                .setAction("View")
                .build())
        }

        // The title view is kept in a field because onAppEvent rewrites it later.
        titleView = toolbar.findViewById<TextView>(R.id.title).also {
            it.setPadding(0, 0, 0, 0)
            it.text = formatTitle(roomState!!.meta.name)
        }


        logoButton = toolbar.findViewById<PlugIconOnlyButton>(R.id.logo).also {
            it.setOnClickListener {
                dismiss()
            }
            it.setIcon(R.drawable.icon_back)
        }

        // Each tap flips meta.isFavorite locally, swaps the icon and tint to match, and always
        // sends one Community/Favorite event labelled Add or Remove.
        optionButton = toolbar.findViewById<PlugIconOnlyButton>(R.id.option).also {
            it.setOnClickListener {
                val builder = HitBuilders.EventBuilder()
                    .setCategory("Community")
                    .setAction("Favorite")
                if (!roomState.meta.isFavorite) {
                    builder.setLabel("Add")
                    PlugDJ.getInstance().roomManager.moveDJ(roomState.meta.id)

                    // When the hosting activity was started with an "action" extra matching this
                    // text, ignoring case, an extra push-notification event is sent on top of the
                    // normal favourite event.
                    val filter = activity!!.intent
                    val bundle = filter.extras
                    if(bundle != null) {
                        if (bundle.getString("action", "").equals("Favorite a Community", ignoreCase = true)) {
                            PlugDJ.logInfo("CommunityInfo from push notification!")
                            mTracker.send(HitBuilders.EventBuilder()
                                .setCategory("Push Notification")
                                .setAction("Favorite a Community")
                                .setLabel("Community Favorited").build())
                        }
                    }

                    roomState.meta.isFavorite = true
                    optionButton!!.setTint(Color.parseColor("#aa75ff"))
                    optionButton!!.setIcon(R.drawable.icon_fav_fill)
                } else {
                    builder.setLabel("Remove")
                    PlugDJ.getInstance().roomManager.removeFromWaitlist(roomState.meta.id)
                    roomState.meta.isFavorite = false
                    optionButton!!.setTint(Color.parseColor("#7c828e"))
                    optionButton!!.setIcon(R.drawable.icon_fav_line)
                }
                mTracker.send(builder.build())
            }
            // Sets the starting icon from the favourite state at view creation; after that only
            // the click handler changes it.
            if (roomState.meta.isFavorite) {
                it.setTint(Color.parseColor("#aa75ff"))
                it.setIcon(R.drawable.icon_fav_fill)

            } else {
                it.setTint(Color.parseColor("#7c828e"))
                it.setIcon(R.drawable.icon_fav_line)
            }
        }

        // The registration lives as long as the view does; it is paired with the unregister in
        // onDestroyView.
        PlugDJ.getInstance()?.sessionManager?.register(this, RoomNameUpdateEvent::class.java)

        return v
    }

    private fun replaceTabFragment(tab: TabLayout.Tab) {
        val transaction = childFragmentManager.beginTransaction()
        // A fresh child fragment is created on every selection, so no state carries over between
        // tab switches. A tab that matches neither field replaces nothing, but an empty
        // transaction is still committed.
        if (tab == infoTab) {
            transaction.replace(R.id.content_frame, CommunityInfoFragment())
        } else if (tab == settingsTab) {
            transaction.replace(R.id.content_frame, CommunitySettingsFragment())
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
    }

    // Unescapes HTML entities and fills in %u (own user name) and %r (room name)
    private fun formatTitle(title: String?): String {
        // A null title returns the placeholder. Otherwise, for example, "Tom &amp; %u" with
        // username "bob" gives "Tom & bob". %u is replaced before %r.
        val nn = title?.replace("&amp;", "&")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&gt;", ">")?.replace("&lt;", "<") ?: return "??UNKNOWN??"

        // Throws if the current user has no username.
        val username = PlugDJ.getInstance().me.username
        val `in` = nn.replace("%u", username!!)

        // The room name inserted for %r is read raw from the room state and is not unescaped.
        val communityName = PlugDJ.getInstance().roomManager.roomState!!.meta.name
        return `in`.replace("%r", communityName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        stateSaved = true
        super.onSaveInstanceState(outState)
    }

    /**
     * Unregistering here stops room-name events from reaching a destroyed view.
     */
    override fun onDestroyView() {
        PlugDJ.getInstance()?.sessionManager?.unregister(this)
        showing = false
        super.onDestroyView()
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        showing = true
        super.show(manager, tag)
    }

    override fun onDismiss(di: DialogInterface?) {
        showing = false

        super.onDismiss(di)
    }

    companion object {
        @JvmField
        var TAG = "COMMUNITY_META_FRAGMENT"
    }
}
