/*
 * Joins a plug.dj community room and hosts its screen: the room arrives as Gson JSON in the "room"
 * extra, and a plugging-in overlay stays up until the connection manager delivers a RoomStateEvent
 * to onAppEvent. That handler also refreshes the background service notification. Two sliding
 * panes flank the content, the left holding the menu and the right holding one of two right-menu
 * fragments, and their listeners keep at most one of them open. When the lock-screen feature is
 * on, a screen broadcast receiver, the companion flags pluggingIn, screenLocked and
 * turningScreenOn, and updateWindowFlags work together to show the activity dimmed over the
 * keyguard. Join errors become dialogs that lead back to the dashboard, and the companion's
 * openRoom and startWithRoomId are the entry points that build the launching intent.
 */
package com.evnelix.plugdj.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.text.TextUtils
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.Toolbar
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.JoiningRoomEvent
import com.evnelix.plugdj.api.appevents.ErrorEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent
import com.evnelix.plugdj.api.appevents.VideoPlayerAttachEvent
import com.evnelix.plugdj.api.appevents.StringPairEvent
import com.evnelix.plugdj.api.model.PDJRoom
import com.evnelix.plugdj.api.model.PDJSystemChatMessage
import com.evnelix.plugdj.api.translation.PDJCommunitySection
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.RoomManager
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.PDJBackgroundService
import com.evnelix.plugdj.ui.fragments.MenuFragment
import com.evnelix.plugdj.ui.fragments.community.CommunityFragment
import com.evnelix.plugdj.ui.fragments.community.CommunityMetaFragment
import com.evnelix.plugdj.ui.fragments.community.PluggingInFragment
import com.evnelix.plugdj.ui.fragments.community.RightMenuFragment
import com.evnelix.plugdj.ui.fragments.community.RightMenuFragment2
import com.evnelix.plugdj.ui.intro.LockScreenIntroActivity
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton
import com.evnelix.plugdj.ui.views.SlidingPaneLayout
import com.evnelix.plugdj.utils.LifecycleListener
import com.evnelix.plugdj.utils.ViewUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import xyz.pelvitro.dhttp.exception.ForbiddenException
import xyz.pelvitro.dhttp.exception.HTTPException
import xyz.pelvitro.dhttp.exception.NotFoundException
import xyz.pelvitro.youtubeapi.YouTubePlayer

/**
 * In onCreate it registers with the connection manager for five event types, which then arrive in
 * onAppEvent; it unregisters in onDestroy.
 */
public class CommunityActivity : ToolbarFragmentBase(),
        AppEventManager.AppEventListener {

    /**
     * A single dialog fragment per activity instance; showInfoDialog shows it, and
     * onSaveInstanceState dismisses it if it is showing.
     */
    private val infoFragment: CommunityMetaFragment = CommunityMetaFragment()
    var optionButton: PlugIconOnlyButton? = null
        private set
    var optionButton2: PlugIconOnlyButton? = null
        private set
    var logoButton: PlugIconOnlyButton? = null
        private set
    /**
     * Set by joinRoom when the "openDesc" extra equals 1. The RoomStateEvent branch of onAppEvent
     * reads it once, opens the info dialog, and resets it.
     */
    private var openDescription: Boolean = false
    /**
     * Filled in onCreate from the application translation. joinRoom, the dialogs and onAppEvent
     * dereference it with !!, so they rely on onCreate having reached that assignment.
     */
    private var communitySection: PDJCommunitySection? = null
    private var backgroundService: PDJBackgroundService? = null
    var titleView: TextView? = null
        private set
    /**
     * The right pane comes from a library SlidingPaneLayout and the left one from the project's
     * own class, so each takes a different PanelSlideListener type.
     */
    private var rightPane: io.github.hanihashemi.slidingpanelayoutlib.SlidingPaneLayout? = null
    private var leftPane: SlidingPaneLayout? = null
    private var mainFrame: FrameLayout? = null
    private var toolbar: Toolbar? = null
    private var communityFragment: CommunityFragment? = null
    private var layoutParams: ViewGroup.LayoutParams? = null
    /**
     * Records which right-menu fragment was last installed. The option buttons check its type to
     * decide whether to only toggle the pane or to replace the fragment first.
     */
    private var rightMenuFragment: Fragment? = null
    private var powerManager: PowerManager? = null
    private var keyguardManager: KeyguardManager? = null
    /**
     * Makes unregisterScreenReceiver skip unregisterReceiver when this activity never registered
     * the receiver.
     */
    private var receiverRegistered = false
    private var stopped: Boolean = false
    private var pipAllowed: Boolean = false
    /**
     * Cleared by every startActivity call from this activity and set again in onResume. Below
     * Android O, enterPipIfNeeded publishes the video attach event only while it is true.
     */
    private var pipEnabled = true
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    override val isPipAllowed: Boolean
        get() = pipAllowed

    /**
     * Gathers each fragment the support fragment manager currently holds that implements
     * LifecycleListener, so lock-screen transitions can call onHide or onShow on all of them. The
     * result is an empty list when the manager reports no fragments.
     */
    private val childFragments: List<LifecycleListener>
        get() {
            val childFragments = ArrayList<LifecycleListener>()
            val fm = supportFragmentManager
            val fragments = fm.fragments
            if (fragments != null) {
                for (f in fragments) {
                    if (f is LifecycleListener) {
                        childFragments.add(f)
                    }
                }
            }
            return childFragments
        }

    /**
     * Closes the left pane.
     */
    override fun dismissReconnectDialog() {
        leftPane!!.closePane()
    }

    // Drops the lock screen flags, then re-applies them after the delay; repeats with a doubled delay while the screen should be kept on.
    private fun turnScreenOnDelayed(delay: Long) {
        PlugDJ.logDebug(javaClass.simpleName + ": turnTheScreenOn: isLocked? " + getKeyguardManager().isKeyguardLocked)
        // The loop continues only while turningScreenOn is set or the keyguard is still locked; if
        // neither holds, the call returns without touching the window.
        if (!turningScreenOn && !getKeyguardManager().isKeyguardLocked) {
            return
        }
        val decorView = window.decorView
        // Clearing the system UI and the over-lock flags now means that updateWindowFlags
        // re-adding them after the delay is a fresh flag change on the window.
        decorView.systemUiVisibility = 0
        window.clearFlags(lockScreenFlags)

        // Window changes run inside runOnUiThread, because Android requires window updates on the
        // UI thread.
        PlugDJInstance.getScheduler().schedule(Runnable {
            runOnUiThread {
                PlugDJInstance.logDebug(javaClass.simpleName + ": SHOULD TURN THE SCREEN ON AGAIN!!!!")
                updateWindowFlags()

                PlugDJInstance.getScheduler().schedule(Runnable {
                    PlugDJ.runOnMainThread(Runnable {
                        if (turningScreenOn) {
                            // Worked trace starting at 250 ms: flags return after 250 ms and the
                            // check follows 500 ms later with delay 500. Then 500 gives a check
                            // after 1000 ms with delay 1000, and 1000 gives 2000, which the reset
                            // turns into 500. After the first round the delays cycle 500, 1000,
                            // 500, 1000 until turningScreenOn is cleared.
                            var newDelay = delay * 2
                            if (newDelay >= 2000) {
                                newDelay = 500
                            }
                            turnScreenOnDelayed(newDelay)
                        }
                    })
                }, delay * 2, TimeUnit.MILLISECONDS)
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Does anything only when the activity has an instance with feature settings whose pipEnabled
     * is false; in every other case the broadcast is ignored.
     */
    private val screenReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val instance = this@CommunityActivity.plugDJ
            if (instance != null) {
                val settings = instance.getFeatureSettings()
                if (settings != null && !settings.pipEnabled) {
                    PlugDJInstance.logDebug(javaClass.simpleName + ": is screen locked? " + getKeyguardManager().isKeyguardLocked)
                    // When the screen turns off while locked, video quality drops to SMALL, child
                    // fragments are hidden, and the wake loop starts at 250 ms. The two
                    // lock-screen notification jobs are cancelled, as the user is already using it.
                    if (intent.action == Intent.ACTION_SCREEN_OFF && getKeyguardManager().isKeyguardLocked) {
                        PlugDJInstance.logDebug(javaClass.simpleName + ": LOCKED SCREEN")
                        pluggingIn = false
                        screenLocked = true
                        PlugDJInstance.getVideoPlayer()?.setVideoQuality(YouTubePlayer.Quality.SMALL)
                        for (f in childFragments) {
                            f.onHide()
                        }

                        turningScreenOn = true
                        turnScreenOnDelayed(250)
                        if (!OnboardingNotifications.isCancelled(this@CommunityActivity, 8)) {
                            OnboardingNotifications.cancelJob(applicationContext, 107, 8)
                        }
                        if (!OnboardingNotifications.isCancelled(this@CommunityActivity, 10)) {
                            OnboardingNotifications.cancelJob(applicationContext, 109, 10)
                        }
                    } else if (intent.action == Intent.ACTION_SCREEN_ON && getKeyguardManager().isKeyguardLocked) {
                        turningScreenOn = false
                        updateWindowFlags()
                    } else if (intent.action == Intent.ACTION_USER_PRESENT && screenLocked) {
                        screenLocked = false
                        pluggingIn = false
                        turningScreenOn = false
                        PlugDJInstance.getVideoPlayer()?.setVideoQuality(YouTubePlayer.Quality.MEDIUM)
                        updateWindowFlags()
                        if (!getKeyguardManager().isKeyguardLocked) {
                            for (f in childFragments) {
                                f.onShow()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the bound service and sets stopped on connect, and clears stopped on disconnect.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PDJBackgroundService.LocalBinder
            backgroundService = binder.getService()
            stopped = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            stopped = false
        }
    }

    /**
     * Looks up the power service on first use and caches it in the field for later calls.
     */
    fun getPowerManager(): PowerManager {
        if (null == powerManager) {
            powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        }
        return powerManager!!
    }

    /**
     * Looks up the keyguard service on first use and caches it. The receiver, touch dispatch, back
     * handling and window flag logic all query isKeyguardLocked through it.
     */
    fun getKeyguardManager(): KeyguardManager {
        if (null == keyguardManager) {
            keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        }
        return keyguardManager!!
    }

    /**
     * While the keyguard is locked, every touch is reported as consumed and never reaches the
     * views, so the over-lock screen cannot be operated.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (getKeyguardManager().isKeyguardLocked) {
            true
        } else super.dispatchTouchEvent(ev)
    }

    /**
     * Listens for screen off, screen on and user present, the three actions screenReceiver
     * distinguishes. The flag is set before registering.
     */
    private fun registerScreenReceiver() {
        receiverRegistered = true
        val sf = IntentFilter()
        sf.addAction(Intent.ACTION_SCREEN_OFF)
        sf.addAction(Intent.ACTION_SCREEN_ON)
        sf.addAction(Intent.ACTION_USER_PRESENT)
        registerReceiver(screenReceiver, sf)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged instead of crashing.
     */
    private fun unregisterScreenReceiver() {
        try {
            if (receiverRegistered) {
                unregisterReceiver(screenReceiver)
            }
            receiverRegistered = false
        } catch (e: IllegalArgumentException) {
            PlugDJ.logError("Receiver wasn't registered", e)
        }

    }

    /**
     * Any new intent that carries extras triggers a join. joinRoom reads "room" from those extras,
     * and the intent is stored as the activity's intent so later reads see the new extras.
     */
    override fun onNewIntent(intent: Intent) {

        if (intent.extras != null) {
            joinRoom(intent)
            this.intent = intent
        }
        super.onNewIntent(intent)
    }

    /**
     * Parses the room with Gson and compares its slug with the current room state without regard
     * to case, so "Lounge" and "lounge" count as the same room and only a log line follows.
     * Otherwise it starts the background service, shows a notification, saves the raw JSON as
     * "lastRoom", asks the room manager to join, and adds the overlay if no room state exists yet.
     */
    private fun joinRoom(intent: Intent) {
        PlugDJInstance.logDebug(javaClass.simpleName + ": Joining room...")
        // Missing extras fall back to defaults: "fromDeepLink" becomes false, and "openDesc"
        // becomes -1, which leaves openDescription false.
        val fromDeepLink = intent.extras!!.getBoolean("fromDeepLink", false)
        openDescription = intent.extras!!.getInt("openDesc", -1) == 1
        val roomStr = intent.extras!!.getString("room")
        PlugDJInstance.logDebug(roomStr)


        val room = PlugDJ.gson.fromJson(roomStr, PDJRoom::class.java)
        val roomState = PlugDJInstance.getCurrent().getRoomManager().getRoomState()
        if (roomState != null && roomState.meta.slug.equals(room.slug, ignoreCase = true)) {
            PlugDJ.logInfo(javaClass.simpleName + ": Joined the same room again!")
        } else {
            if (fromDeepLink) {
                pdjApplication.getTracker()
                        .send(HitBuilders.EventBuilder().setCategory("Deep Link Join").setAction("Community").setLabel("/" + room.slug).build())
            }
            val serviceIntent = Intent(applicationContext, PDJBackgroundService::class.java)
            startService(serviceIntent)

            // The "plugging you in" notification is posted only when getInstance returns a service
            // object at this point.
            if (PDJBackgroundService.getInstance() != null) {
                PDJBackgroundService.getInstance().showNotification("plug.dj", communitySection!!.PLUGGING_YOU_IN,
                        communitySection!!.PLUGGING_YOU_IN, null)
            }

            getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit().putString("lastRoom", roomStr).apply()
            PlugDJInstance.getCurrent().getRoomManager().join(room)
            // The overlay goes up only while the join has produced no room state; the
            // RoomStateEvent handler and onResume remove it.
            if (PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getRoomManager().getRoomState() == null) {
                showPluggingInView()
            }
        }
    }

    /**
     * The theme is set before super.onCreate. Without a current instance, the activity opens
     * InitActivity, finishes, and returns before any registration or view setup, which is why
     * onDestroy checks for the instance too.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {

        PlugDJInstance.logDebug(javaClass.simpleName + ": Lock screen enabled? " + getKeyguardManager().isKeyguardSecure)
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        if (PlugDJInstance.getCurrent() == null) {
            val channelIntent = Intent(this, InitActivity::class.java)
            startActivity(channelIntent)
            finish()
            return
        }

        plugDJ!!.getChromecastManager().currentPage = "Community"
        if (PlugDJInstance.getCurrent().getFeatureSettings().lockScreen) {
            registerScreenReceiver()
        }

        communitySection = PlugDJApplication.getTranslation().community

        PlugDJInstance.getCurrent().getConnectionManager().register(this,
                RoomStateEvent::class.java,
                ErrorEvent::class.java,
                SettingUpdateEvent::class.java,
                JoiningRoomEvent::class.java,
                StringPairEvent::class.java)

        setContentView(R.layout.activity_community)

        if (intent.extras != null && intent.extras!!.containsKey("room")) {
            joinRoom(intent)
            // The "room" extra is removed once used, so this intent does not carry it any further.
            intent.removeExtra("room")
        }


        // The screen stays on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mainFrame = findViewById(R.id.main_frame)
        toolbar = findViewById(R.id.toolbar)
        titleView = toolbar!!.findViewById(R.id.title)
        logoButton = toolbar!!.findViewById(R.id.logo)
        // When the app name resource reads "bug.dj", the logo icon is swapped.
        if (resources.getString(R.string.app_name) == "bug.dj") {
            logoButton!!.setIcon(R.drawable.bugdjlogo)
        }

        optionButton = toolbar!!.findViewById(R.id.option)
        optionButton2 = toolbar!!.findViewById(R.id.option2)
        // A tap anywhere on the toolbar outside its buttons opens the community info, or the guest
        // dialog for guests.
        toolbar!!.setOnClickListener { view -> showInfoDialog() }
        optionButton2!!.visibility = View.VISIBLE
        optionButton2!!.setIcon(R.drawable.icon_rooms)

        title = communitySection!!.PLUGGING_YOU_IN

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(false)

        leftPane = findViewById(R.id.slidingpane)

        leftPane!!.closePane()
        logoButton!!.setOnClickListener { view ->

            if (leftPane!!.isOpen) {
                leftPane!!.closePane()
            } else {
                leftPane!!.openPane()
            }
        }
        // If the controls fragment is already installed, the pane is only toggled. Otherwise the
        // fragment is replaced, and opening is posted to the button's queue so it runs after this
        // click finishes, and only if the pane is still closed.
        optionButton!!.setOnClickListener { v ->

            if (rightMenuFragment is RightMenuFragment) {
                if (rightPane!!.isOpen) {
                    rightPane!!.closePane()
                } else {
                    rightPane!!.openPane()
                }
            } else {
                setRightMenu(RightMenuFragment(), "RIGHT_MENU_CONTROLS")
                rightPane!!.invalidate()
                v.post(Runnable {
                    if (!rightPane!!.isOpen) {
                        rightPane!!.openPane()
                    }
                })
            }
        }

        // Works like the first button but for the lists fragment. Guests get a tracked guest
        // dialog instead, and the right menu stays unchanged.
        optionButton2!!.setOnClickListener { v ->
            if (rightMenuFragment is RightMenuFragment2) {
                if (rightPane!!.isOpen) {
                    rightPane!!.closePane()
                } else {
                    rightPane!!.openPane()
                }
            } else {
                if (PlugDJInstance.getCurrent().getMe().isGuest) {
                    (application as PlugDJApplication).getTracker().send(HitBuilders.EventBuilder()
                            .setCategory("Dialog").setAction("View").setLabel("Community: Trigger - Community Right Menu").build())
                    showGuestDialog(communitySection!!.GUEST_DIALOG_COMMUNITY_INFO_TEXT, "Community: Trigger - Community Right Menu")
                } else {
                    setRightMenu(RightMenuFragment2(), "RIGHT_MENU_LISTS")
                    rightPane!!.invalidate()
                    v.post(Runnable {
                        if (!rightPane!!.isOpen) {
                            rightPane!!.openPane()
                        }
                    })
                }
            }
        }
        leftPane!!.setShadowResourceLeft(R.drawable.shadow_left)
        leftPane!!.setSliderFadeColor(Color.parseColor("#FFFFFF"))
        leftPane!!.setCoveredFadeColor(0x00000000)
        leftPane!!.setSliderFadeColor(0x00000000)
        rightPane = findViewById(R.id.slidingpane_right)
        rightPane!!.setShadowResourceRight(R.drawable.shadow_right)
        rightPane!!.setSliderFadeColor(Color.parseColor("#FFFFFF"))
        rightPane!!.setCoveredFadeColor(0x00000000)
        rightPane!!.setSliderFadeColor(0x00000000)


        // Opening the left pane closes the right one.
        leftPane!!.setPanelSlideListener(object : android.support.v4.widget.SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, pos: Float) {
            }
            override fun onPanelOpened(panel: View) {
                rightPane!!.closePane()
            }
            override fun onPanelClosed(panel: View) {
            }
        })
        // Opening the right pane closes the left one and locks it against sliding; closing the
        // right pane unlocks it again.
        rightPane!!.setPanelSlideListener(object : io.github.hanihashemi.slidingpanelayoutlib.SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            override fun onPanelOpened(panel: View) {
                leftPane!!.setSlidingEnabled(false)
                leftPane!!.closePane()
            }

            override fun onPanelClosed(panel: View) {
                leftPane!!.setSlidingEnabled(true)
            }
        })
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


        // Two separate transactions are used, one putting the menu into menu_frame and one putting
        // the community fragment into content_frame, both without transition animation. After them
        // the right menu is picked from the intent extras.
        var transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.menu_frame, MenuFragment(), "MENU_FRAGMENT")
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
        transaction = supportFragmentManager.beginTransaction()

        communityFragment = CommunityFragment()
        transaction.replace(R.id.content_frame, communityFragment!!, "COMMUNITY_FRAGMENT")
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
        showRightMenuForTab()

        // This launch goes through the overridden startActivity, so it also clears pipEnabled
        // until the next onResume.
        if (intent.extras != null && intent.extras!!.containsKey("lockScreenHelp")) {
            startActivity(Intent(this, LockScreenIntroActivity::class.java))
        }
    }

    /**
     * Closes the right pane if it is open.
     */
    fun setupWindowInsets() {
        if (rightPane!!.isOpen) {
            rightPane!!.closePane()
        }
    }

    /**
     * Guests get a tracked guest dialog. Other users send an info-view tracking event and see
     * infoFragment, shown under its own tag.
     */
    private fun showInfoDialog() {
        if (PlugDJInstance.getCurrent().getMe().isGuest) {
            (application as PlugDJApplication).getTracker().send(HitBuilders.EventBuilder().setCategory("Dialog").setAction(
                    "View").setLabel("Community: Trigger - Community Info").build())
            showGuestDialog(communitySection!!.GUEST_DIALOG_COMMUNITY_INFO_TEXT, "Community: Trigger - Community Info")
        } else {
            (application as PlugDJApplication).getTracker().send(HitBuilders.EventBuilder().setCategory("Community").setAction("Info").setLabel("View").build())

            infoFragment.show(supportFragmentManager, infoFragment.tag)
        }
    }

    /**
     * A missing or -1 "tabType" installs the controls menu and leaves the pane closed. A value of
     * 0 installs controls and 1 installs lists, and both open the pane. Any other value installs
     * nothing but still opens the pane on the existing fragment. For example, tabType 1 with tab 2
     * installs RightMenuFragment2.newInstance(2) and opens the pane.
     */
    private fun showRightMenuForTab() {
        val b = intent.extras
        if (b == null || b.getInt("tabType", -1) == -1) {
            setRightMenu(RightMenuFragment(), "RIGHT_MENU_CONTROLS")
        } else {
            when (b.getInt("tabType", -1)) {
                0 -> setRightMenu(RightMenuFragment(), "RIGHT_MENU_CONTROLS")
                1 -> if (b.getInt("tab", -1) != -1) {
                    setRightMenu(RightMenuFragment2.newInstance(b.getInt("tab", -1)), "RIGHT_MENU_LISTS")
                } else {
                    setRightMenu(RightMenuFragment2.newInstance(), "RIGHT_MENU_LISTS")
                }
                else -> {
                }
            }
            // When called on the UI thread, runOnUiThread runs the block at once, before the
            // committed transaction has executed.
            runOnUiThread {
                rightPane!!.invalidate()
                rightPane!!.openPane()
            }
        }
    }

    /**
     * The field is assigned before commit, so the click handlers' type checks already see the new
     * fragment while the replacement is still pending.
     */
    private fun setRightMenu(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        rightMenuFragment = fragment
        transaction.replace(R.id.right_menu_frame, this.rightMenuFragment!!, tag)
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
    }

    /**
     * Every activity this screen launches, including the dashboard, the intro and the init screen,
     * clears pipEnabled first.
     */
    override fun startActivity(intent: Intent) {
        pipEnabled = false
        super.startActivity(intent)
    }

    /**
     * Builds and loads a new interstitial on each call and shows it as soon as it has loaded.
     */
    private fun showInterstitialAd() {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = adUnitId
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
            }
        }
    }

    /**
     * Returns early unless the floatingWindow and pushNotifications settings are on and the
     * pipEnabled setting is off; that setting is separate from the pipEnabled field. On Android O
     * and later it closes both panes, adds Refresh and Snooze actions that send app-specific
     * broadcasts, and enters 16:9 picture-in-picture, showing a toast if the system refuses. Below
     * O, it instead publishes a VideoPlayerAttachEvent while the field is set.
     */
    @SuppressLint("NewApi")
    private fun enterPipIfNeeded() {
        val instance: PlugDJInstance = plugDJ ?: return
        if (!instance.getFeatureSettings()!!.floatingWindow || !instance.getFeatureSettings()!!.pushNotifications || instance.getFeatureSettings().pipEnabled) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val left = leftPane
            if (left != null && left.isOpen) {
                left.closePane()
            }
            val right = rightPane
            if (right != null && right.isOpen) {
                right.closePane()
            }
            rightPane!!.isOpen
            val refreshIcon = Icon.createWithResource(this, R.drawable.icon_refresh)
            val snoozeIcon = Icon.createWithResource(this, R.drawable.icon_snooze)
            val actions = ArrayList<RemoteAction>()
            val refreshPending = PendingIntent.getBroadcast(this, 0, Intent("com.evnelix.plugdj.REFRESH_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT)
            actions.add(RemoteAction(refreshIcon, "Refresh", "", refreshPending))
            val snoozePending = PendingIntent.getBroadcast(this, 1, Intent("com.evnelix.plugdj.SNOOZE_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT)
            actions.add(RemoteAction(snoozeIcon, "Snooze", "", snoozePending))
            val pipParams = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setActions(actions).build()
            try {
                enterPictureInPictureMode(pipParams)
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "The Picture in Picture Mode is disabled on this device!", Toast.LENGTH_LONG).show()
            }

        } else if (pipEnabled) {
            val plugDJ = plugDJ
            plugDJ?.getConnectionManager()?.publish(VideoPlayerAttachEvent(PlugDJInstance.getVideoPlayer()))
        }
    }

    /**
     * The system calls this when the user leaves by their own action, such as pressing home, which
     * makes it the trigger for picture-in-picture.
     */
    override fun onUserLeaveHint() {
        PlugDJ.logDebug(javaClass.simpleName + ": About to leave")
        enterPipIfNeeded()
        super.onUserLeaveHint()
    }

    /**
     * Hides the toolbar while in picture-in-picture and shows it again afterwards.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        toolbar!!.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    /**
     * Back first closes the left pane, then the right pane. After that, on the lock screen it sets
     * pluggingIn and drops the over-lock flags so the keyguard shows. During a join it stops the
     * service, sets the state to DASHBOARD and opens the dashboard in a new cleared task.
     * Otherwise it asks for confirmation to exit.
     */
    override fun onBackPressed() {
        PlugDJInstance.logDebug(javaClass.simpleName + ": onBackPressed() <-----")
        if (leftPane!!.isOpen) {
            leftPane!!.closePane()
        } else if (rightPane!!.isOpen) {
            rightPane!!.closePane()
        } else {
            if (getKeyguardManager().isKeyguardLocked) {
                pluggingIn = true
                window.clearFlags(lockScreenFlags)
                val decorView = window.decorView
                decorView.systemUiVisibility = 0
            } else if (PlugDJInstance.getCurrent().getRoomManager().getState() == RoomManager.State.JOINING) {
                val serviceIntent = Intent(this, PDJBackgroundService::class.java)
                stopService(serviceIntent)
                PlugDJInstance.getCurrent().getRoomManager().setState(RoomManager.State.DASHBOARD)
                val intent = Intent(this, DashboardActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } else {
                showExitDialog()
            }
        }
    }

    /**
     * Adds the overlay on top of main_frame under the "plugginginview" tag.
     * commitAllowingStateLoss lets this run even after state was saved, and
     * executePendingTransactions attaches the overlay immediately.
     */
    private fun showPluggingInView() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.main_frame, PluggingInFragment(), "plugginginview")
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Removes the overlay by its tag with a slide animation. Nothing happens when no overlay is
     * present, and any exception is swallowed.
     */
    private fun removePluggingInView() {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = supportFragmentManager.findFragmentByTag("plugginginview")
            if (fragment != null) {
                transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                transaction.remove(fragment)
                transaction.commit()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Writes the title into the custom toolbar view. On Lollipop and later it also sets the
     * recents entry to "<app name> - <title>", so app name A with title Lounge gives "A - Lounge".
     */
    override fun setTitle(title: CharSequence) {
        titleView!!.text = title
        ViewUtils.styleTextView(titleView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val taskDesc = ActivityManager.TaskDescription(resources.getString(R.string.app_name) + " - " + title.toString(), null, resources.getColor(R.color.toolbar_bg))
            setTaskDescription(taskDesc)
        }
    }

    /**
     * Checks for the current instance first, because onCreate may have returned early without
     * registering. The receiver is unregistered only when the lock-screen setting is on.
     */
    override fun onDestroy() {
        if (PlugDJInstance.getCurrent() != null) {
            PlugDJInstance.getCurrent().getConnectionManager().unregister(this)
            if (PlugDJInstance.getCurrent().getFeatureSettings().lockScreen) {
                unregisterScreenReceiver()
            }
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        PlugDJInstance.logInfo(javaClass.simpleName + ": onPause")
    }

    /**
     * Marks the app as foreground and, when lock-screen is on and the pipEnabled setting is off,
     * applies the window flags before super.onStart.
     */
    override fun onStart() {
        PlugDJInstance.inForeground = true
        if (PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getFeatureSettings().lockScreen && !PlugDJInstance.getCurrent().getFeatureSettings().pipEnabled) {
            updateWindowFlags()
        }
        super.onStart()
    }

    override fun onKeyboardStateChanged(isKeyboardOpened: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag("RIGHT_MENU_CONTROLS")
        if (fragment != null) {
        }
        super.onKeyboardStateChanged(isKeyboardOpened)
    }

    /**
     * Sets pipEnabled again because the user is back on this screen. The overlay is removed once a
     * room state exists. With a floating window enabled and the pipEnabled setting off,
     * floatingWindowShown is reset and the window flags are refreshed.
     */
    override fun onResume() {
        pipEnabled = true
        PlugDJInstance.inForeground = true
        super.onResume()
        Crashlytics.setString("lastScreen", "CommunityActivity")
        if (PlugDJInstance.getCurrent().getRoomManager().getRoomState() != null) {
            try {
                removePluggingInView()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        PlugDJInstance.logInfo(javaClass.simpleName + ": onResume")
        if (PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getFeatureSettings().floatingWindow && !PlugDJInstance.getCurrent().getFeatureSettings().pipEnabled) {
            PlugDJInstance.getCurrent().getFeatureSettings().floatingWindowShown = false
            updateWindowFlags()
        }
    }

    /**
     * Acts only while the keyguard is locked and pluggingIn is set, which happens after back was
     * pressed on the lock screen. Losing focus in that state hides all child fragments.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (getKeyguardManager().isKeyguardLocked && pluggingIn) {
            if (PlugDJInstance.getCurrent().getFeatureSettings().lockScreen && !PlugDJInstance.getCurrent().getFeatureSettings().pipEnabled) {
                if (!hasFocus) {
                    for (f in childFragments) {
                        f.onHide()
                    }
                }
                PlugDJ.logDebug(javaClass.simpleName + ": has focus? " + hasFocus)
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * The info dialog is dismissed before state is saved, so the saved state never includes it
     * showing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (infoFragment.isShowing) {
            infoFragment.dismiss()
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Clears the app-wide foreground flag. After super.onStop the window flags are reapplied under
     * the same lock-screen conditions as onStart.
     */
    override fun onStop() {
        if (stopped) {
            stopped = false
        }
        PlugDJInstance.inForeground = false
        super.onStop()
        if (PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getFeatureSettings().lockScreen && !PlugDJInstance.getCurrent().getFeatureSettings().pipEnabled) {
            updateWindowFlags()
        }
        PlugDJInstance.logInfo(javaClass.simpleName + ": onStop")
    }

    /**
     * Reapplies the window flags under the same lock-screen conditions when the activity restarts.
     */
    override fun onRestart() {
        super.onRestart()
        if (PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getFeatureSettings().lockScreen && !PlugDJInstance.getCurrent().getFeatureSettings().pipEnabled) {
            updateWindowFlags()
        }
        PlugDJInstance.logInfo(javaClass.simpleName + ": onRestart()")
    }

    // Shows the activity dimmed and full screen over the lock screen, or restores the normal window when unlocked.
    private fun updateWindowFlags() {


        val winParams = window.attributes
        // Uses the over-lock look only while locked and not pluggingIn; after back on the lock
        // screen the else branch runs instead. A brightness of 0.0001f is near the minimum, and
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system. Both take effect only
        // through the attributes assignment at the end.
        if (getKeyguardManager().isKeyguardLocked && !pluggingIn) {
            window.addFlags(lockScreenFlags)
            val decorView = window.decorView
            decorView.systemUiVisibility = lockScreenFlagsValue
            winParams.screenBrightness = 0.0001f
        } else {
            PlugDJ.logDebug(javaClass.simpleName + ": UNLOCKED & CLEARNMING FLAGS")
            window.clearFlags(lockScreenFlags)
            val decorView = window.decorView
            decorView.systemUiVisibility = 0
            winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        window.attributes = winParams
    }

    /** A join that failed for no known reason; dismissing opens the dashboard in a fresh task and finishes this activity. */
    private fun showJoinFailedDialog() {
        MaterialDialog.Builder(this).negativeText("ok").content("Something went wrong!").show().setOnDismissListener {
            val intent = Intent(baseContext, DashboardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Dispatches on the event type and assumes the sender is a PlugDJInstance.
     */
    override fun onAppEvent(instance: PlugDJ, event: AppEvent, data: Any?) {
        val plugDJInstance = instance as PlugDJInstance
        if (event is RoomStateEvent) {
            PlugDJInstance.logDebug(javaClass.simpleName + ": onAppEvent -> RoomJoinSuccessEvent")

            (application as PlugDJApplication).getTracker().send(HitBuilders.EventBuilder()
                    .setCategory("Join").setAction("Community").setLabel("/" + data).build())

            // On a successful join it clears the joiningRoom setting, hands the state to the
            // session manager, and points the notification at this activity as single top. The
            // notification shows the media title and author, or NOBODY_IS_PLAYING with an empty
            // author. The state is then marked ready and the overlay removed.
            plugDJInstance.getFeatureSettings().joiningRoom = false
            val state = event.state
            plugDJInstance.getSessionManager().dispatch(null, state)
            if (PDJBackgroundService.getInstance() != null) {
                val currentTemp = communitySection!!.NOBODY_IS_PLAYING
                val launchIntent = Intent(this, CommunityActivity::class.java)
                launchIntent.action = "main"
                launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                PDJBackgroundService.getInstance().setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, 0))
                if (state!!.playback!!.media != null) {
                    PDJBackgroundService.getInstance().showNotification(state.playback!!.media!!.title,
                            state.playback!!.media!!.author,
                            state.meta.name,
                            null)
                } else {
                    PDJBackgroundService.getInstance().showNotification(currentTemp,
                            "",
                            state.meta.name,
                            null)
                }
            }
            state!!.isReady = true
            removePluggingInView()


            if (openDescription) {
                showInfoDialog()
                openDescription = false
            }
        } else if (event is StringPairEvent) {
            // Any StringPairEvent triggers an interstitial, whatever the event carries.
            showInterstitialAd()
        } else if (event is JoiningRoomEvent) {
            val state = event.state


            val joiningState = event.joiningState
            if (joiningState != null) {
                when (joiningState) {
                    RoomManager.JoiningState.ROOM_STATE -> {
                        // On the ROOM_STATE joining step it adds a bold welcome line to chat.
                        // Non-guests also get the room's own welcome, HTML-encoded, with %r
                        // replaced by the room name and %u by the username. For example, "Hi %u in
                        // %r" for user dj1 in room Lounge becomes "Hi dj1 in Lounge".
                        var welcome = "<b>" + communitySection?.WELCOME_MESSAGE?.replace("%appVersion%", "2.8.3.521") + "</b>"
                        if (resources.getString(R.string.app_name) == "bug.dj") {
                            welcome = welcome.replace("plug.dj", "bug.dj")
                        }
                        plugDJInstance.getChatHistoryManager().addChat(PDJSystemChatMessage(welcome, true))
                        if (!plugDJInstance.getMe().isGuest && state.meta.welcome != null) {
                            plugDJInstance.getChatHistoryManager().addChat(PDJSystemChatMessage("<b><font color='#ac76ff'>" + TextUtils.htmlEncode(state.meta.welcome!!).replace("%r", TextUtils.htmlEncode(state.meta.name)).replace("%u", TextUtils.htmlEncode(PlugDJInstance.getCurrent().getMe().username!!)), true))
                        }
                        if (communityFragment != null) {
                            // The chat adapter is told about the new system lines only if the
                            // community fragment exists.
                            communityFragment!!.chatAdapter.notifyDataSetChanged()
                        }
                    }
                    else -> {
                    }
                }
            }
        } else if (event is ErrorEvent) {
            // Every join error stops the background service before any dialog is shown.
            val serviceIntent = Intent(this, PDJBackgroundService::class.java)
            stopService(serviceIntent)
            if (event.error is HTTPException) {
                if (event.error is NotFoundException) {
                    // A not-found room shows a light dialog; dismissing it opens the dashboard in
                    // a cleared task and finishes this activity.
                    MaterialDialog.Builder(this).theme(Theme.LIGHT).contentColor(Color.parseColor("#000000")).positiveColor(Color.parseColor("#000000")).positiveText("OK").content("Room has not been found!").show().setOnDismissListener { dialog ->
                        val intent = Intent(baseContext, DashboardActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()
                    }
                } else if (event.error is ForbiddenException) {
                    try {
                        val exception = event.error as HTTPException
                        val response = exception.response
                        val json = response.body
                        // For a forbidden response, the body is read as JSON. Status "ban" shows
                        // the ban dialog, any other the generic one. data[0].e is the ban length,
                        // and -1 means a permanent ban.
                        val err = JSONObject(json)
                        if (err.getString("status").equals("ban", ignoreCase = true)) {
                            val i = err.getJSONArray("data").getJSONObject(0).getInt("e")
                            val duration: String
                            duration = if (i == -1) {
                                communitySection!!.BANNED_DIALOG_PERMAMENT
                            } else {
                                communitySection!!.BANNED_DIALOG_TEMPORARY.replace("%banDuration%",
                                        ViewUtils.formatDuration(i))
                            }
                            val view = View.inflate(this, R.layout.dialog_banned, null)
                            val dialog = MaterialDialog.Builder(view.context).negativeText(communitySection!!.BANNED_DIALOG_NEGATIVE_BUTTON).content(duration).show()
                            dialog.setOnDismissListener { _ ->
                                val intent = Intent(baseContext, DashboardActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                                finish()
                            }
                        } else {
                            showJoinFailedDialog()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showJoinFailedDialog()
                    }

                } else {
                    showJoinFailedDialog()
                }
            } else {
                // Errors that are not HTTPExceptions show a generic dialog.
                showJoinFailedDialog()
                PlugDJInstance.logError("JOINING", event.error)
            }
        } else if (event is SettingUpdateEvent<*> && event.value is Boolean && event.settingName.equals("LOCK_SCREEN", ignoreCase = true)) {
            val value = event.value
            if (value as Boolean) {
                registerScreenReceiver()
            } else {
                unregisterScreenReceiver()
            }
        }
    }

    /**
     * The flags here are shared by every instance of this activity, so the receiver, back handling
     * and window code all see the same values.
     */
    companion object {

        /**
         * Set by back on the lock screen so updateWindowFlags stops re-adding the over-lock flags;
         * cleared on a locked screen-off and on unlock.
         */
        var pluggingIn: Boolean = false
        // Lets the window show over the lock screen and wake the display.
        private var lockScreenFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        /**
         * Set on a locked screen-off; the USER_PRESENT branch of the receiver runs only while it
         * is true.
         */
        var screenLocked: Boolean = false
        /**
         * Keeps turnScreenOnDelayed rescheduling itself. A screen-on while locked, or an unlock,
         * clears it and ends the loop.
         */
        private var turningScreenOn: Boolean = false
        // Immersive full screen UI used while shown over the lock screen.
        private var lockScreenFlagsValue = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        /**
         * Records the slug for crash reports and passes the room on as Gson JSON, which joinRoom
         * parses back.
         */
        fun openRoom(context: Context, room: PDJRoom) {
            Crashlytics.setString("lastRoom", room.slug)
            val jsonStr = PlugDJ.gson.toJson(room)
            startWithRoomId(context, jsonStr)
        }

        fun startWithRoomId(context: Context, jsonStr: String) {

            val roomBundle = Bundle()
            roomBundle.putString("room", jsonStr)
            val channelIntent = Intent(context, CommunityActivity::class.java)
            // Chooses one of two raw integer flag values depending on whether the caller is an
            // Activity.
            channelIntent.flags = if (context is Activity) 67108864 else 335577088
            channelIntent.putExtras(roomBundle)
            context.startActivity(channelIntent)
        }
    }
}
