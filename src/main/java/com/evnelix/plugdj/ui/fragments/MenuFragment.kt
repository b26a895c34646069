/*
 * Builds a side navigation menu as a RecyclerView of translated titles with icons, and turns a
 * selected title into navigation. onCreateView reads the current user and the translated left-menu
 * strings, builds the item list, hands it to MenuAdapter with this fragment as the ItemBinder, and
 * wires a logout confirmation dialog. bindItem takes a title string, drops it if it comes too soon
 * after the last accepted one, and matches it against the same translated strings. Depending on
 * the match and whether the user is a guest, it shows a guest dialog or sends an analytics event
 * and opens an activity. bindItem relies on leftMenu, currentUser and tracker being set by
 * onCreateView first.
 */
package com.evnelix.plugdj.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMe
import com.evnelix.plugdj.api.translation.PDJLeftMenuSection
import com.evnelix.plugdj.ui.AboutActivity
import com.evnelix.plugdj.ui.CommunityActivity
import com.evnelix.plugdj.ui.DashboardActivity
import com.evnelix.plugdj.ui.ExtensionsActivity
import com.evnelix.plugdj.ui.FriendsActivity
import com.evnelix.plugdj.ui.LegalActivity
import com.evnelix.plugdj.ui.MyPlaylistsActivity
import com.evnelix.plugdj.ui.MyStuffActivity
import com.evnelix.plugdj.ui.ToolbarFragmentBase
import com.evnelix.plugdj.ui.SearchMusicActivity
import com.evnelix.plugdj.ui.SettingsActivity
import com.evnelix.plugdj.ui.adapters.MenuAdapter
import com.evnelix.plugdj.utils.ItemBinder

class MenuFragment : BaseFragment(), ItemBinder<String> {
    private var tracker: Tracker? = null
    private lateinit var adapter: MenuAdapter
    private var leftMenu: PDJLeftMenuSection? = null
    private lateinit var menuList: RecyclerView
    private lateinit var logoutButton: FrameLayout
    private var currentUser: PDJMe? = null
    /**
     * Starts at construction time, so a selection within 500 ms of the fragment being created is
     * also ignored.
     */
    private var lastClickTime = System.currentTimeMillis()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_menu, container, false)

        // Throws if the fragment is not attached to an activity.
        val activity = activity!!

        // This early return leaves leftMenu, currentUser and tracker null and the lateinit views
        // unset, so a later bindItem call would fail on leftMenu!!.
        if (activity.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing.")
            return v
        }

        // The logo is swapped by comparing the app_name string resource, not by build flavor or
        // package.
        if (resources.getString(R.string.app_name) == "bug.dj")
        {
            (v.findViewById<View>(R.id.pluglogoiv) as ImageView).setImageResource(R.drawable.bugdjfull)
        }

        tracker = (activity.application as PlugDJApplication).tracker

        val instance = PlugDJ.getInstance()

        currentUser = instance.getMe()

        // These translated strings serve both as displayed titles and as the keys bindItem matches
        // on, so the two must come from the same leftMenu object.
        leftMenu = PlugDJApplication.getTranslation().leftMenu

        val menuItemList = ArrayList<MenuItem>()

        // Kept in its own variable because the adapter takes it as a separate third argument
        // besides the list.
        val communitiesItem = MenuItem(leftMenu!!.COMMUNITIES_MENU, R.drawable.icon_rooms)
        menuItemList.add(communitiesItem)
        menuItemList.add(MenuItem(leftMenu!!.SEARCH_MUSIC_MENU, R.drawable.icon_search))
        menuItemList.add(MenuItem(leftMenu!!.MY_PLAYLISTS_MENU, R.drawable.icon_playlists))
        menuItemList.add(MenuItem(leftMenu!!.MY_STUFF_MENU, R.drawable.icon_badges))
        menuItemList.add(MenuItem(leftMenu!!.MY_FRIENDS_MENU, R.drawable.population))
        menuItemList.add(MenuItem(leftMenu!!.SETTINGS_MENU, R.drawable.icon_settings))
        // Extensions, About and Legal get -1 in place of a drawable id.
        menuItemList.add(MenuItem(leftMenu!!.EXTENSIONS_MENU, -1))
        menuItemList.add(MenuItem(leftMenu!!.ABOUT_MENU, -1))
        menuItemList.add(MenuItem(leftMenu!!.LEGAL_MENU, -1))

        menuList = v.findViewById<View>(R.id.menu) as RecyclerView
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        menuList.layoutManager = layoutManager

        // Removing the item animator turns off RecyclerView's default add, remove and change
        // animations for this list.
        menuList.itemAnimator = null
        adapter = MenuAdapter(this, menuItemList, communitiesItem)
        menuList.adapter = adapter

        logoutButton = v.findViewById<View>(R.id.logout_btn) as FrameLayout
        // The lambda parameter v shadows the inflated root view and is the tapped logout button.
        logoutButton.setOnClickListener { v ->
            val context = v.context
            MaterialDialog.Builder(context)
                    .content(leftMenu!!.LOGOUT_DIALOG_TEXT)
                    .positiveText(leftMenu!!.LOGOUT_DIALOG_POSITIVE)
                    .onPositive{dialog, which ->
                        (getActivity()!!.application as PlugDJApplication).tracker.send(HitBuilders.EventBuilder()
                                .setCategory("Logout")
                                .setAction("Logged Out")
                                .setLabel("Completed")
                                .build())
                        (PlugDJ.getInstance() as PlugDJInstance).logout(this@MenuFragment.context)
                    }
                    .negativeText(leftMenu!!.LOGOUT_DIALOG_NEGATIVE)
                    .build()
                    .show()
        }

        return v
    }

    /**
     * Every navigation in bindItem goes through this override, which launches from the host
     * activity and throws if the fragment is detached.
     */
    override fun startActivity(intent: Intent) {
        activity!!.startActivity(intent)
    }

    class MenuItem(val title: String, val iconRes: Int)

    /**
     * Dismisses the host's reconnect dialog before the debounce check, so even an ignored
     * selection closes it; the cast throws if the host is not a ToolbarFragmentBase.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: String, position: Int) {
        val eventBuilder = HitBuilders.EventBuilder()
                .setCategory("Dialog").setAction("View")

        (activity as ToolbarFragmentBase).dismissReconnectDialog()

        val time = System.currentTimeMillis()

        // Ignore clicks that come within 500 ms of the previous one
        if (time - lastClickTime < 500) {
            return
        }

        /**
         * Updated only when a selection is accepted: with selections at 1000, 1300 and 1600 ms,
         * 1300 is dropped (300 < 500) and 1600 is accepted (600 since 1000).
         */
        lastClickTime = time

        /**
         * Titles are compared ignoring case and the first matching branch wins, so if two
         * translated titles are equal only the earlier branch can ever run; an unmatched title
         * does nothing.
         */
        when {
            // Communities acts only when the host is CommunityActivity, opening the dashboard with
            // the miniDashboard flag set; from any other host it does nothing.
            item.equals(leftMenu!!.COMMUNITIES_MENU, ignoreCase = true) -> if (activity is CommunityActivity) {
                val intent = Intent(context, DashboardActivity::class.java)
                val b = Bundle()
                b.putBoolean("miniDashboard", true)
                intent.putExtras(b)
                startActivity(intent)
            }
            // For guests, Search Music, My Playlists and My Stuff send a Dialog/View event
            // labelled with the trigger before showing the guest dialog; other users get a
            // screen-specific View event and the activity.
            item.equals(leftMenu!!.SEARCH_MUSIC_MENU, ignoreCase = true) -> if (currentUser!!.isGuest) {
                tracker!!.send(eventBuilder.setLabel("Menu: Trigger - Search Music").build())
                pdjActivity.showGuestDialog(leftMenu!!.GUEST_DIALOG_SEARCH_MUSIC_TEXT, "Menu: Trigger - Search Music")
            } else {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("Search Music")
                        .setAction("View")
                        .build())
                startActivity(Intent(context, SearchMusicActivity::class.java))
            }
            item.equals(leftMenu!!.MY_PLAYLISTS_MENU, ignoreCase = true) -> if (currentUser!!.isGuest) {
                (activity!!.application as PlugDJApplication).tracker.send(eventBuilder.setLabel("Menu: Trigger - Playlist").build())
                pdjActivity.showGuestDialog(leftMenu!!.GUEST_DIALOG_PLAYLISTS_TEXT, "Menu: Trigger - Playlist")
            } else {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("PDJPlaylist")
                        .setAction("View")
                        .build())
                startActivity(Intent(context, MyPlaylistsActivity::class.java))
            }
            item.equals(leftMenu!!.MY_STUFF_MENU, ignoreCase = true) -> if (currentUser!!.isGuest) {
                tracker!!.send(eventBuilder.setLabel("Menu: Trigger - Badges").build())

                pdjActivity.showGuestDialog(leftMenu!!.GUEST_DIALOG_BADGES_TEXT, "Menu: Trigger - Badges")
            } else {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("Badges")
                        .setAction("View")
                        .build())

                startActivity(Intent(context, MyStuffActivity::class.java))
            }
            // Unlike the branches above, the guest path here sends no analytics event before the
            // dialog.
            item.equals(leftMenu!!.MY_FRIENDS_MENU, ignoreCase = true) ->
                if (currentUser!!.isGuest) {
                    pdjActivity.showGuestDialog(leftMenu!!.GUEST_DIALOG_FRIENDS_TEXT, "Menu: Trigger - Friends")
                } else {
                    tracker!!.send(HitBuilders.EventBuilder()
                            .setCategory("Manage Friends")
                            .setAction("View")
                            .build())
                    startActivity(Intent(context, FriendsActivity::class.java))
                }
            // About, Legal and Extensions open for every user, with no guest check.
            item.equals(leftMenu!!.ABOUT_MENU, ignoreCase = true) -> {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("About")
                        .setAction("View")
                        .build())

                startActivity(Intent(context, AboutActivity::class.java))
            }
            // As with Friends, guests get only the dialog and no analytics event.
            item.equals(leftMenu!!.SETTINGS_MENU, ignoreCase = true) -> if (currentUser!!.isGuest) {
                pdjActivity.showGuestDialog(leftMenu!!.GUEST_DIALOG_SETTINGS_TEXT, "Menu: Trigger - Settings")
            } else {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("View")
                        .build())

                startActivity(Intent(context, SettingsActivity::class.java))
            }
            item.equals(leftMenu!!.LEGAL_MENU, ignoreCase = true) -> {
                tracker!!.send(HitBuilders.EventBuilder()
                        .setCategory("Legal")
                        .setAction("View")
                        .build())

                startActivity(Intent(context, LegalActivity::class.java))
            }
            item.equals(leftMenu!!.EXTENSIONS_MENU, ignoreCase = true) -> {
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Extensions").setAction("View").build())
                startActivity(Intent(context, ExtensionsActivity::class.java))
            }
        }
    }

    companion object {

        @JvmField
        var TAG = "MENU_FRAGMENT"
    }
}
