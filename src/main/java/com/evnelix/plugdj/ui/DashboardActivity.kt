/*
 * Hosts the main screen: a content frame with the dashboard fragment sits between a left sliding
 * pane holding the menu fragment and a right sliding pane holding the friends fragment, which is
 * added only for non-guest users. onCreate wires the toolbar buttons to open and close the panes.
 * The two panes' listeners keep them from being open together: opening the right pane closes and
 * locks the left one, and closing it unlocks the left one unless mini mode is set. After building
 * the layout, onCreate shows first-run dialogs tracked in the "info" shared preferences and may
 * start further activities. The miniDashboard flag comes from saved state or intent extras; it
 * turns the logo into a back button and disables left-pane sliding.
 */
package com.evnelix.plugdj.ui

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.app.MediaRouteButton
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.cast.framework.CastButtonFactory
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.translation.PDJDashboardSection
import com.evnelix.plugdj.android.chromecast.CastDialogFactory
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.PDJCacheService
import com.evnelix.plugdj.ui.fragments.MenuFragment
import com.evnelix.plugdj.ui.fragments.dashboard.DashboardFragment
import com.evnelix.plugdj.ui.fragments.dashboard.FriendsFragment
import com.evnelix.plugdj.ui.intro.LockScreenIntroActivity
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton
import com.evnelix.plugdj.utils.Utils

import io.github.hanihashemi.slidingpanelayoutlib.SlidingPaneLayout

/**
 * Main screen shown after login.
 * A sliding pane on the left holds the menu, a sliding pane on the right holds the user's friends.
 */
class DashboardActivity : ToolbarFragmentBase() {
    /**
     * Read from the "miniDashboard" key. When true, the left pane cannot slide, the logo acts as
     * back, and back press goes to the superclass instead of the exit dialog.
     */
    private var miniDashboard: Boolean = false

    /**
     * Translated strings for this screen. It is assigned in onCreate before the title or any
     * dialog uses it, so the later !! accesses rely on that order.
     */
    private var dashboardSection: PDJDashboardSection? = null

    private var toolbar: Toolbar? = null

    private var logoButton: PlugIconOnlyButton? = null
    private var optionButton: PlugIconOnlyButton? = null

    private var titleView: TextView? = null

    /**
     * The left pane uses the app's own SlidingPaneLayout view and the right pane uses the
     * library's. Both are looked up in onCreate and assumed non-null afterwards.
     */
    private var slidingPane: com.evnelix.plugdj.ui.views.SlidingPaneLayout? = null
    private var rightSlidingPane: SlidingPaneLayout? = null

    /**
     * Assigned in onCreate. If onChromecastAvailabilityChanged touched it earlier, the access
     * would throw; the try block there catches and logs that.
     */
    lateinit var castButton: MediaRouteButton

    /**
     * Closes the left menu pane. onBackPressed also calls this to close an open left pane.
     */
    override fun dismissReconnectDialog() {
        slidingPane!!.closePane()
    }

    /**
     * Stores the flag under the same key onCreate reads, so a recreated activity stays in mini
     * mode even without intent extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("miniDashboard", miniDashboard)
        super.onSaveInstanceState(outState)
    }

    /**
     * Silences the lint warning for the synchronous commit() calls on the shared preference edits
     * below.
     */
    @SuppressLint("ApplySharedPref")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Nothing below can run without the shared instance, so the activity hands over to
        // InitActivity and finishes before inflating its layout.
        if (plugDJ == null) {
            // uh oh! this shouldn't happen! restart!
            PlugDJ.logInfo("WUT? INSTANCE IS NULL, RESTARTING")
            startActivity(Intent(this, InitActivity::class.java))
            finish()
            return
        }

        val res = resources

        PlugDJ.logDebug("DPI: " + res.displayMetrics.density)

        plugDJ!!.chromecastManager.currentPage = "Dashboard"

        setContentView(R.layout.activity_dashboard)

        // Saved state takes priority over intent extras. If both are null, the flag defaults to
        // false.
        miniDashboard = (if (savedInstanceState != null) savedInstanceState else intent.extras)?.getBoolean("miniDashboard", false) ?: false

        dashboardSection = PlugDJApplication.getTranslation().dashboard

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar?

        titleView = toolbar!!.findViewById<View>(R.id.title) as TextView?
        titleView!!.setPadding(0, 0, 0, 0)

        logoButton = toolbar!!.findViewById<View>(R.id.logo) as PlugIconOnlyButton?
        if(res.getString(R.string.app_name) == "bug.dj") {
            logoButton!!.setIcon(R.drawable.bugdjlogo)
        }

        optionButton = toolbar!!.findViewById<View>(R.id.option) as PlugIconOnlyButton?
        optionButton!!.setIcon(R.drawable.icon_my_friends)

        castButton = toolbar!!.findViewById<MediaRouteButton>(R.id.chromecast)

        // Needs only titleView, which is found above, so it can run before setSupportActionBar.
        setToolbarTitle(dashboardSection!!.DASHBOARD_ACTIVITY_TITLE)

        setSupportActionBar(toolbar)

        // The toolbar draws its own title and logo button, so the action bar's built-in up, title
        // and home views are all hidden.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)

        // slidingmenu

        slidingPane = findViewById<View>(R.id.slidingpane) as com.evnelix.plugdj.ui.views.SlidingPaneLayout?
        slidingPane!!.closePane()
        // In mini mode the left pane stays locked closed, because the logo button is used as back
        // instead of as the menu toggle.
        slidingPane!!.setSlidingEnabled(!miniDashboard);

        if (miniDashboard)
            logoButton!!.setIcon(R.drawable.icon_back)

        // In normal mode this toggles the left pane. In mini mode it routes through onBackPressed,
        // so the back rules there apply.
        logoButton!!.setOnClickListener{
            if (!miniDashboard) {
                if (slidingPane!!.isOpen())
                    slidingPane!!.closePane()
                else
                    slidingPane!!.openPane()
            } else {
                onBackPressed()
            }
        }

        // Toggles the friends pane. For guests, this listener is replaced below by one that shows
        // a guest dialog instead.
        optionButton!!.setOnClickListener {
            if (rightSlidingPane!!.isOpen)
                rightSlidingPane!!.closePane()
            else
                rightSlidingPane!!.openPane()
        }
        slidingPane!!.setShadowResourceLeft(R.drawable.shadow_left)

        slidingPane!!.setSliderFadeColor(Color.parseColor("#FFFFFF"))

        // A color int of zero is fully transparent. The later zero also replaces the white slider
        // fade set above, so neither pane dims the slider or the covered content.
        slidingPane!!.setCoveredFadeColor(0)
        slidingPane!!.setSliderFadeColor(0)

        rightSlidingPane = findViewById<View>(R.id.slidingpane_right) as SlidingPaneLayout?
        rightSlidingPane!!.setShadowResourceRight(R.drawable.shadow_right)

        rightSlidingPane!!.setSliderFadeColor(Color.parseColor("#FFFFFF"))

        rightSlidingPane!!.setCoveredFadeColor(0)
        rightSlidingPane!!.setSliderFadeColor(0)

        // Guests get no friends fragment, so the button shows a sign-up prompt and every touch on
        // the right pane is consumed.
        if (plugDJ!!.me.isGuest) {
            optionButton!!.setOnClickListener({
                showGuestDialog(dashboardSection!!.FRIENDS_BUTTON_GUEST_DIALOG_TEXT, "Dashboard: Trigger - View Friends")
            })

            rightSlidingPane!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return true // consume every touch on the right pane
                }
            })
        }

        // Opening the menu pane closes the friends pane, so both sides are never left open
        // together from this direction.
        slidingPane!!.setPanelSlideListener(object : android.support.v4.widget.SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {}

            override fun onPanelOpened(panel: View) {
                rightSlidingPane!!.closePane()
            }

            override fun onPanelClosed(panel: View) {}
        })

        rightSlidingPane!!.setPanelSlideListener(object : SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(view: View, slideOffset: Float) {}

            // Logs a view event, then closes the left pane and stops it from sliding while friends
            // are shown.
            override fun onPanelOpened(view: View) {
                (application as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("Friends List").setAction("View").build())
                slidingPane!!.setSlidingEnabled(false)
                slidingPane!!.closePane()
            }

            // Re-enables left-pane sliding only outside mini mode, which keeps the lock set at
            // startup.
            override fun onPanelClosed(view: View) {
                if (!miniDashboard) {
                    slidingPane!!.setSlidingEnabled(true)
                }
            }
        })

        // Each frame gets its own transaction. Using replace means a recreated activity swaps in
        // fresh fragments instead of stacking duplicates in the same frame.
        var ft: FragmentTransaction

        val fd = DashboardFragment()
        ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.content_frame, fd, "DASHBOARD_FRAGMENT")
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.commit()

        ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.menu_frame, MenuFragment(), MenuFragment.TAG)
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.commit()

        if (!plugDJ!!.me.isGuest) {

            ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.right_menu_frame, FriendsFragment(), "DASHBOARD_FRIENDS_FRAGMENT")
            ft.setTransition(FragmentTransaction.TRANSIT_NONE)
            ft.commit()
        }
        // Mode 0 is MODE_PRIVATE. Each first-run step below checks a boolean flag, shows its
        // content, and then commits the flag, so the step repeats only when an intent extra forces
        // it.
        val sp = getSharedPreferences("info", 0)
        if (!sp.getBoolean("floatingWindowInfo", false) || // if the user hasn't viewed the floating window dialog
                (if (intent.extras != null) intent.extras!!.getBoolean("showFloatingWindowHelp") else false)) { // or we're forcing the dialog to appear
            showFloatingWindowDialog(intent.extras)

            sp.edit().putBoolean("floatingWindowInfo", true).commit()
        }

        // The mere presence of the "lockScreenHelp" extra forces this screen, whatever its value,
        // whereas the floating window check reads a boolean.
        if (!sp.getBoolean("lockScreenInfo", false) || intent.extras?.containsKey("lockScreenHelp") == true) {
            startActivity(Intent(this, LockScreenIntroActivity::class.java))
            sp.edit().putBoolean("lockScreenInfo", true).commit()
        }

        if (!sp.getBoolean("avatarModeInfo", false)) {
            showAvatarModeDialog()
            sp.edit().putBoolean("avatarModeInfo", true).commit()
        }

        if(intent.extras?.containsKey("openExtensions") == true) {
            // Cancels the matching pending onboarding notification job before opening the
            // extensions screen.
            OnboardingNotifications.cancelJob(this, 110, 11)
            startActivity(Intent(this, ExtensionsActivity::class.java))
        }

        // Example: at 10 sessions with no "welcomeback-10" key, the dialog shows and the key is
        // stored, so a later start with the count still at 10 skips it. Counts such as 25 never
        // qualify.
        val numberOfSessions = sp.getInt("numOfSessions", 0)

        if((numberOfSessions == 5 || numberOfSessions == 10 || numberOfSessions == 15 || numberOfSessions == 20 || numberOfSessions == 30) && !sp.contains("welcomeback-" + numberOfSessions)) {
            pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Dashboard").setAction("Welcome back").build())

            MaterialDialog.Builder(this)
                    .title("Welcome back!")
                    .iconRes(R.drawable.icon_notification)
                    .content("We noticed you used plug.dj a bunch which is awesome!\n\nIt's time to invite some more friends to join you in your favorite communities!")
                    .positiveText("SHARE")
                    .negativeText("CANCEL")
                    .onPositive { _, _ ->
                        shareRoom(null)

                        pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Dashboard").setAction("Share").setLabel("Welcome back").build())
                    }
                    .build()
                    .show()

            // The key is stored as soon as the dialog is shown, whichever button is later pressed.
            sp.edit().putBoolean("welcomeback-" + numberOfSessions, true).commit()
        }

        val me = plugDJ!!.me

        // Users whose name has the "NEWUSER-" prefix are sent to choose a username. The !! on
        // username expects every non-guest to have one.
        if(!me.isGuest && me.username!!.startsWith("NEWUSER-")) startActivity(Intent(this, SignupUsernameActivity::class.java))
    }

    /**
     * Called from onCreate on first run only. The positive button opens SettingsActivity and then
     * dismisses the dialog.
     */
    fun showAvatarModeDialog() {
        MaterialDialog.Builder(this)
                .title(dashboardSection!!.AVATAR_MODE_DIALOG_TITLE)
                .content(dashboardSection!!.AVATAR_MODE_DIALOG_CONTENT)
                .positiveText(dashboardSection!!.AVATAR_MODE_DIALOG_OPEN_SETTINGS)
                .negativeText(dashboardSection!!.AVATAR_MODE_DIALOG_NOT_NOW)
                .onPositive { dialog1, _ ->
                    val intent = Intent(this@DashboardActivity, SettingsActivity::class.java)
                    startActivity(intent)
                    dialog1.dismiss()
                }
                .build()
                .show()
    }

    /**
     * Shows or hides the cast button and wires it to the cast framework with a custom dialog
     * factory. It also shifts the title right by 45 dp so the title clears the visible button. Any
     * exception is logged rather than thrown, and in that case super is not reached.
     */
    override fun onChromecastAvailabilityChanged(available: Boolean) {
        try {
            castButton.visibility = if (available) View.VISIBLE else View.GONE
            CastButtonFactory.setUpMediaRouteButton(this, castButton)
            castButton.setDialogFactory(CastDialogFactory())

            if (available)
                titleView?.setPadding(Utils.dpToPx(this, 45F).toInt(), 0, 0, 0)
            else
                titleView?.setPadding(0, 0, 0, 0)

            super.onChromecastAvailabilityChanged(available)
        } catch (e: Exception) {
            PlugDJ.logError("DashboardActivity:onCastDeviceUpdated", e)
        }

    }

    /**
     * Pads the toolbar for the window inset before passing the insets on. The toolbar must already
     * have been found by onCreate.
     */
    override fun dispatchWindowInsets(insets: WindowInsetsCompat) {
        applyToolbarInset(toolbar!!)
        super.dispatchWindowInsets(insets)
    }

    override fun onDestroy() {
        PlugDJ.logDebug("onDestroy")
        super.onDestroy()
    }

    override fun onPause() {
        PlugDJ.logDebug("onPause")
        super.onPause()
    }

    override fun onResume() {
        PlugDJ.logDebug("onResume")
        Crashlytics.setString("lastScreen", "DashboardActivity")
        super.onResume()
    }

    /**
     * On every start, launches the cache service if its static flag reports that it is not
     * running. This happens before the base class's onStart runs.
     */
    override fun onStart() {
        if (!PDJCacheService.isRunning) {
            startService(Intent(this, PDJCacheService::class.java))
        }
        PlugDJ.logDebug("onStart")
        super.onStart()
    }

    override fun onStop() {
        PlugDJ.logDebug("onStop")
        super.onStop()
    }

    /**
     * Back first closes an open menu pane. Otherwise, normal mode asks the user to confirm exit,
     * and only mini mode leaves through the default back behaviour.
     */
    override fun onBackPressed() {
        if (slidingPane!!.isOpen)
            dismissReconnectDialog()
        else if (!miniDashboard)
            showExitDialog()
        else
            super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                PlugDJ.logInfo("Test")
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the toolbar text and, on Lollipop and later, the recents entry label and color. For
     * example, the title "Dashboard" gives the label "<app name> - Dashboard" on the toolbar
     * background color.
     */
    fun setToolbarTitle(title: String) {
        titleView!!.text = title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(ActivityManager.TaskDescription(resources.getString(R.string.app_name) + " - " + title, null, resources.getColor(R.color.toolbar_bg)))
        }
    }
}
