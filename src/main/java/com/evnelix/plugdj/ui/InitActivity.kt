/*
 * Gates app startup: it makes sure the security provider is current and records deep-link and
 * tracking extras. If a connected session already exists, it routes straight to a screen.
 * Otherwise it checks the app version, fetches or creates a session, runs manager initialization
 * and routes onward. Control passes from onCreate to the version callback, then attachPdj and
 * fetchSession, then onCookie and onInitData, and through either updateFeedbackPrefs or
 * HomeActivity (request 55) to onInitialized and onDone, ending in dismissReconnectDialog.
 * Version, session and init failures all end in onError on the main thread. The destination screen
 * travels in extras under "class", "classBundle" and "flags", and is honoured only when the extras
 * also carry this install's "launchKey".
 */
package com.evnelix.plugdj.ui

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.ChatImagesListener
import com.evnelix.plugdj.api.model.PDJRoom
import com.evnelix.plugdj.api.model.PDJVersion
import com.evnelix.plugdj.api.translation.PDJInitSection
import com.evnelix.plugdj.api.websocket.WebSocketClient
import com.evnelix.plugdj.manager.AssetManager2
import com.evnelix.plugdj.manager.InitManager
import com.evnelix.plugdj.manager.ManagerInitializer
import com.evnelix.plugdj.manager.UserManager
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.PDJCacheService
import com.evnelix.plugdj.utils.Callback
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.UUID
import xyz.pelvitro.dhttp.exception.ForbiddenException
import xyz.pelvitro.dhttp.exception.ServiceUnavailableException
import xyz.pelvitro.dhttp.exception.UnauthorizedException

/**
 * Implements both InitManager callback interfaces, so session results (onCookie, onInitData,
 * onSessionError) and per-manager init progress (onInitialized, onInitError, onDone) all arrive
 * here.
 */
class InitActivity : PlugDJBaseActivity(), InitManager.SessionCallback, InitManager.InitListener {

    companion object {
        /**
         * Returns a random UUID kept in the "launch" preferences. The first call generates it and
         * persists it with apply, and later calls return the same string. Intents carrying it can
         * therefore be recognised as built by this install.
         */
        private fun launchKey(context: Context): String {
            val prefs = context.getSharedPreferences("launch", Context.MODE_PRIVATE)
            return prefs.getString("launchKey", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("launchKey", it).apply()
            }
        }

        /**
         * The intent always targets InitActivity itself, not activityClass. The real destination
         * is stored by class name, so opening the PendingIntent runs startup first and then
         * forwards. A flags value of -1 means none, and the "flags" key is then omitted.
         */
        private fun buildIntent(context: Context, activityClass: Class<*>, bundle: Bundle?, flags: Int): Intent {
            return Intent(context, InitActivity::class.java).also {
                val infoBundle = Bundle().apply {
                    putString("class", activityClass.name)
                    putString("launchKey", launchKey(context))

                    bundle?.let {
                        putBundle("classBundle", bundle)
                    }

                    if (flags != -1) {
                        putInt("flags", flags)
                    }
                }

                it.putExtras(infoBundle)
            }
        }

        @JvmStatic
        fun createPendingIntent(
            context: Context, activityClass: Class<*>, bundle: Bundle?, flags: Int
        ): PendingIntent {
            // The request code comes from the current millis truncated to Int. Intents differing
            // only in extras count as equal to PendingIntent, so a distinct request code keeps
            // FLAG_UPDATE_CURRENT from overwriting the extras of an earlier PendingIntent with the
            // same code.
            return PendingIntent.getActivity(
                context, System.currentTimeMillis().toInt(), buildIntent(context, activityClass, bundle, flags), PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    private var skipInit = false
    /**
     * Performs the version and session fetches; session results come back through this activity's
     * SessionCallback methods.
     */
    private val initManager = InitManager.SessionHelper()
    private lateinit var initSection: PDJInitSection
    override val isPipAllowed: Boolean
        get() = skipInit

    override val shouldReconnect: Boolean
        get() = false

    /**
     * Both are loaded from the "account" preferences in onCreate. cookie is replaced by onCookie
     * and read by onInitData, and Volatile makes a write on one thread visible to reads on
     * another.
     */
    @Volatile private var loggedIn = false
    @Volatile private var cookie: String? = null
    private var csrfToken: String? = null


    /**
     * Compared with PDJVersion.version from the server; a server value less than or equal to this
     * one means no update prompt.
     */
    private val currentVersion = 521

    /**
     * True only when the intent carries a "class" name and a "launchKey" equal to this install's
     * stored key. Extras without a matching key fall through to the default routing. Calling
     * launchKey here creates the key if none exists yet.
     */
    private fun getInfoPreferences(): Boolean {
        return intent != null && intent.extras != null &&
                intent.extras!!.getString("class") != null &&
                intent.extras!!.getString("launchKey") == launchKey(this)
    }

    /**
     * Rebuilds the destination intent from the class name. REORDER_TO_FRONT is set first, and the
     * stored flags are then ORed in by addFlags. On ClassNotFoundException only the stack trace is
     * printed and this activity stays open.
     */
    private fun launchFromExtras(extras: Bundle) {
        if (getInfoPreferences()) {
            try {
                val intent = Intent(this, Class.forName(extras.getString("class")))
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                if (extras.getBundle("classBundle") != null) {
                    val classBundle = extras.getBundle("classBundle")
                    intent.putExtras(classBundle!!)
                }
                // -1 is the absent marker, matching buildIntent, which leaves the key out when
                // flags is -1.
                if (extras.getInt("flags", -1) != -1) {
                    intent.addFlags(extras.getInt("flags", -1))
                }
                startActivity(intent)
                finish()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    // Sends the analytics event carried in the class bundle, if any
    private fun checkWebSocketConnection() {
        val extras = intent.extras
        if (extras != null) {
            val classBundle = extras.getBundle("classBundle")
            if (classBundle != null && classBundle.getString("category") != null) {
                PlugDJ.logDebug("Tracking detected!")
                pdjApplication.tracker.send(HitBuilders.EventBuilder()
                        .setCategory(classBundle.getString("category"))
                        .setAction(classBundle.getString("action"))
                        .setLabel(classBundle.getString("label")).build())
            }
        }
    }

    // Handles a plug.dj deep link and prepares the room to join
    private fun showReconnectDialog() {
        // Acts only when the activity was opened with a data URI.
        if (intent.data != null) {
            pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Deep Link Join")
                    .setAction("App")
                    .setLabel("View").build())
            val referrerUri = intent.data!!
            pdjApplication.tracker.setCampaignParamsOnNextHit(referrerUri)
            val fullPath = referrerUri.encodedSchemeSpecificPart
            PlugDJ.logInfo(fullPath)
            val arr = fullPath.split("plug.dj/")
            var roomSlug : String? = null
            var path = "/dashboard"
            if (arr.size > 1) {
                roomSlug = if (arr[1].contains("?")) {
                    arr[1].split("?")[0]
                } else {
                    arr[1]
                }
                path = roomSlug
                // The listed slugs and the empty slug keep path set but add no room routing; any
                // other slug is treated as a room to join.
                when(roomSlug) {
                    "about",
                    "ba",
                    "press",
                    "founders",
                    "team",
                    "plot",
                    "partners",
                    "merch",
                    "press",
                    "jobs",
                    "legal",
                    "" ->   { }
                    else -> {
                        PlugDJ.logInfo("Room: $roomSlug")
                        // The target is written into the activity's own intent extras, together
                        // with the matching launchKey. As a result getInfoPreferences later
                        // passes, and launchFromExtras opens CommunityActivity with this room.
                        val extras = intent.extras ?: Bundle()
                        extras.putString("class", CommunityActivity::class.java.name)
                        extras.putString("launchKey", launchKey(this))
                        extras.putBundle("classBundle", Bundle().apply {
                            // substring(2) drops the leading "//", so the example link gives the
                            // name "Joining plug.dj/my-room". The room is built with id 0 and the
                            // parsed slug.
                            putString("room", PlugDJ.gson.toJson(PDJRoom(id = 0, name =
                                    "Joining ${fullPath.substring(2).split("?")[0]}", slug = roomSlug))
                            )
                            putBoolean("fromDeepLink", true)
                        })
                        extras.putInt("flags", Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.putExtras(extras)
                        PlugDJ.logDebug("room set")
                    }
                }
            }
            // The link is resolved asynchronously by Firebase Dynamic Links. Only a resolved link
            // whose "invite" parameter is present, and is not "false" or "0", sends the Share
            // event, labelled with the path captured above.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener {
                        val deepLink= it?.link

                        if (deepLink != null) {
                            val isInvite = deepLink.getBooleanQueryParameter("invite", false)
                            if (isInvite) {
                                val referrer = deepLink.getQueryParameter("invite")
                                PlugDJ.logInfo("Referrer ID: $referrer")
                                pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Deep Link Join")
                                        .setAction("Share")
                                        .setLabel(path).build())
                            }
                        }
                    }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PlugDJ.logDebug("INIT ACTIVITTY")
        super.onCreate(savedInstanceState)

        try {
            // Updates the platform security provider through Google Play services. Any failure
            // shows a dialog whose dismissal finishes the activity, and the return stops all
            // further startup.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: Exception) {
            e.printStackTrace()
            MaterialDialog.Builder(this)
                    .title("Google Play services")
                    .content("Google Play Services are not available or your version is outdated. Please update Google Play services and try again.")
                    .positiveText("DOWNLOAD")
                    .negativeText("EXIT")
                    .onPositive { _, _ ->
                        openGooglePlay("com.google.android.gms")
                                          }
                    .show().setOnDismissListener {
                        finish()

                    }
            return
        }

        // The deep link is processed before any routing decision, so the extras it writes are seen
        // by getInfoPreferences below.
        showReconnectDialog()
        checkWebSocketConnection()

        val pdj = PlugDJ.getInstance()

        // Must be assigned before the version dialogs or onError read its strings.
        initSection = PlugDJApplication.getTranslation().init
        if (pdj != null) {

            setTheme(R.style.AppTheme)

            setContentView(R.layout.activity_reinit)

            val wsc = pdj.getWebSocket()

            // An existing connected instance with a user skips initialization entirely. The order
            // is extras target first, then CommunityActivity if a room state exists, otherwise
            // DashboardActivity.
            if (wsc.state == WebSocketClient.State.CONNECTED && pdj.me != null) {
                if (getInfoPreferences()) {
                    launchFromExtras(intent.extras!!)
                    return
                }
                val rm = pdj.roomManager
                if (rm.roomState != null) {
                    Intent(this, CommunityActivity::class.java).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(it)
                    }
                } else {
                    Intent(this, DashboardActivity::class.java).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(it)
                    }
                }
                return
            }
        }

        // From here on no usable connected session exists, so full startup runs.
        setContentView(R.layout.activity_init)

        // The result of this comparison is not used
        resources.getString(R.string.app_name) == "bug.dj"

        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        val prefs = getSharedPreferences("account", MODE_PRIVATE)
        cookie = prefs.getString("cookie", null)
        loggedIn = prefs.getBoolean("loggedIn", false)
        val tracker = (application as PlugDJApplication).tracker

        // A null result is treated like an up-to-date version. With currentVersion 521: a server
        // version of 521 or lower proceeds, 530 without forceUpdate offers an optional update, and
        // 530 with forceUpdate blocks. autoDismiss(false) keeps each dialog visible after Update
        // is tapped. Only the optional dialog's continue button proceeds to attachPdj.
        val listener = object: Callback<PDJVersion?> {
            override fun call(result: PDJVersion?) {
                if (result == null) {
                    attachPdj(pdj)
                } else {
                    val latestVersion = result.version
                    val forceUpdate = result.forceUpdate
                    if (latestVersion <= currentVersion) {
                        PlugDJ.logDebug("All is ok, lets init this thing :P")
                        attachPdj(pdj)
                    } else if (currentVersion < latestVersion && !forceUpdate) {
                        PlugDJ.logDebug("New version is available, but we don't force it")
                        MaterialDialog.Builder(this@InitActivity)
                                .title(initSection.UPDATE_DIALOG_TITLE)
                                .content(initSection.UPDATE_DIALOG_TEXT)
                                .positiveText(initSection.UPDATE_DIALOG_BUTTON_OK)
                                .neutralText(initSection.UPDATE_DIALOG_BUTTON_CONTINUE)
                                .cancelable(false)
                                .autoDismiss(false)
                                .onPositive { dialog, _ ->
                                    pdjApplication.tracker.send(HitBuilders.EventBuilder()
                                            .setCategory("New Version Notification")
                                            .setAction("Update").build())
                                    openGooglePlay()
                                }
                                .onNeutral { dialog, _ ->
                                    pdjApplication.tracker.send(HitBuilders.EventBuilder()
                                            .setCategory("New Version Notification")
                                            .setAction("No Thanks").build())
                                    attachPdj(pdj)
                                    dialog.dismiss()
                                }
                                .show()
                    } else {
                        PlugDJ.logDebug("!!! Forced update is available !!!")
                        MaterialDialog.Builder(this@InitActivity)
                                .title(initSection.UPDATE_DIALOG_TITLE)
                                .content(initSection.UPDATE_FORCED_DIALOG_TEXT)
                                .positiveText(initSection.UPDATE_DIALOG_BUTTON_OK)
                                .negativeText(initSection.UPDATE_FORCED_DIALOG_BUTTON_EXIT)
                                .cancelable(false)
                                .autoDismiss(false)
                                .onPositive { _, _ ->
                                    openGooglePlay()
                                }
                                .onNegative { dialog, _ ->
                                    dialog.dismiss()
                                    finish()
                                }
                                .show()
                    }
                }
            }
        }

        // Version fetch failures go to the same onError handling as session and init failures.
        initManager.fetchVersion("Android", listener, Callback(::onError))
    }

    /**
     * pdj is the instance captured in onCreate. With no instance, or when not logged in, a session
     * is fetched using the stored cookie, which may be null. Otherwise, if a cookie is stored,
     * manager init runs on the executor with email false.
     */
    private fun attachPdj(pdj: PlugDJ?) {
        if (pdj == null || !loggedIn) {
            initManager.fetchSession(PlugDJInstance.getAccountValue(this,"cookie"), this)
        } else {
            PlugDJInstance.getAccountValue(this,"cookie")?.also {
                PlugDJ.getExecutorService().execute { updateFeedbackPrefs(false) }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        PlugDJ.logDebug("onActivityResult $requestCode $resultCode")
        // 55 is the request code used when HomeActivity is started from onInitData. Result 0
        // finishes, while 1 and 2 continue with init (email true). Result 2 also reports a sign-up
        // when the class bundle action is "Day 2 - Sign Up". Any other code does nothing here.
        if (requestCode == 55) {
            if (resultCode == 0) {
                finish()
            } else if (resultCode == 1 || resultCode == 2) {
                if (resultCode == 2) {
                    PlugDJ.logDebug("Signed up")
                    if (intent.extras != null) {
                        val classBundle = intent.extras!!.getBundle("classBundle")
                        if (classBundle != null && "Day 2 - Sign Up" == classBundle.getString("action", "")) {
                            pdjApplication.tracker.send(HitBuilders.EventBuilder()
                                    .setCategory(classBundle.getString("category"))
                                    .setAction(classBundle.getString("action"))
                                    .setLabel("Signed Up").build())
                        }
                    }
                }
                PlugDJ.getExecutorService().execute { updateFeedbackPrefs(true) }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Starts manager initialization on the current instance, passing email through unchanged.
     * Progress returns via onInitialized, onInitError and onDone on this activity.
     */
    private fun updateFeedbackPrefs(email: Boolean) {
        PlugDJ.getInstance().initManager.init(email, this, null, ChatImagesListener())
    }

    override fun onInitialized(pdj: PlugDJ, managerInitializer: ManagerInitializer) {
        // The AssetManager2 branch does nothing. Crash reports are tagged with the user's id and
        // name only once UserManager reports it is initialized.
        if (managerInitializer is AssetManager2) {

        } else if (managerInitializer is UserManager && managerInitializer.isInitialized) {
            Crashlytics.setUserIdentifier("${pdj.me.id}")
            Crashlytics.setUserName(pdj.me.username)
        }
    }

    override fun onInitError(ex: Exception) {
        onError(ex)
    }

    private fun onError(ex: Exception) {
        // Runs on the main thread whatever thread reported the error, since each branch starts
        // activities or shows info. Only the unauthorized, connection and initialization-failure
        // cases finish the activity.
        PlugDJ.runOnMainThread {
            when (ex) {
                is UnauthorizedException -> {
                    PlugDJ.logDebug("Session is dead?")
                    // Clearing the cookie and the loggedIn flag, then restarting InitActivity,
                    // makes the next attempt fetch a brand-new session.
                    PlugDJInstance.putAccountValue(applicationContext,"cookie", null)
                    PlugDJInstance.putAccountFlag(applicationContext, "loggedIn", false)
                    startActivity(Intent(this, InitActivity::class.java))
                    finish()
                }
                is UnknownHostException, is ConnectException -> {
                    ex.printStackTrace()
                    PlugDJInstance.showInfo(applicationContext,
                            "No connection",
                            "Check your internet connection and try again.")
                    finish()
                }
                is InitManager.InitializationFailedException -> {
                    ex.printStackTrace()
                    PlugDJInstance.showInfo(applicationContext,
                            "Something went wrong!",
                            "An error has occurred during the initialization process of the app.\n" +
                                    "If it's not the first time you see this message then please contact our support.")
                    finish()
                }
                is ForbiddenException -> {
                    PlugDJ.logInfo("Maintenance mode!")
                    PlugDJInstance.showInfo(applicationContext,
                            initSection.MAINTENANCE_MODE_TITLE,
                            initSection.MAINTENANCE_MODE_TEXT)
                }
                is ServiceUnavailableException -> {
                    PlugDJ.logError("InitActivity-initFailed", ex)

                    PlugDJInstance.showInfo(applicationContext,
                            "Service unavailable",
                            "Try later.")
                }
                else -> {
                    PlugDJ.logError("InitActivity-initFailed", ex)
                    PlugDJInstance.showInfo(applicationContext,
                            initSection.SOMETHING_WENT_WRONG_TEXT + "\n" + ex.javaClass.simpleName,
                            ex.message)
                }
            }
            // Whatever the error, any current instance stops time tracking and is destroyed, so a
            // later start builds a fresh one.
            if (PlugDJInstance.getCurrent() != null) {
                PlugDJInstance.getCurrent().stopSpentTimeTracking()
                PlugDJInstance.destroyInstance()
            }
        }
    }

    /**
     * Runs the post-init tasks: remote config fetch, a broadcast limited to this package, the
     * cache service, onboarding cleanup, enabling loaded extensions and the session count. It then
     * routes to the extras target or DashboardActivity.
     */
    private fun dismissReconnectDialog() {

        pdjApplication.fetchRemoteConfig()

        Intent("com.evnelix.plugdj.START_CACHE_AND_RUN_SYNC_TASKS").also { intent ->
            intent.`package` = packageName
            sendBroadcast(intent)
        }

        // keepRunning is set on every pass, but the service is started only when it is not already
        // running.
        PDJCacheService.run {
            this.keepRunning = true
            if (!PDJCacheService.isRunning) {
                startService(Intent(this@InitActivity, PDJCacheService::class.java))
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !OnboardingNotifications.isCancelled(this, 2)) {
            OnboardingNotifications.cancelJob(this, 101, 2)
        }

        plugDJ?.let { pdj ->
            val extMgr = pdj.extensionManager
            for (ex in extMgr.getLoadedExtensions()) {
                extMgr.enableExtension(ex)
            }
        }

        // Counts completed startups; for example a stored 4 becomes 5.
        val infoPreferences = getSharedPreferences("info", Context.MODE_PRIVATE)
        infoPreferences.edit()
                .putInt("numOfSessions", infoPreferences.getInt("numOfSessions", 0) + 1)
                .apply()
        if (getInfoPreferences()) {
            launchFromExtras(intent.extras!!)
        } else {
            Intent(this@InitActivity, DashboardActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                this@InitActivity.startActivity(it)
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun onDone() {

        val prefs = getSharedPreferences("feedback", MODE_PRIVATE)
        // lastMajorVersion defaults to "2.8". If the stored value differs, ignoring case, and
        // "disabledForever" is not set, all feedback preferences are wiped, so the sessions count
        // below restarts at 1.
        val lastVersion = prefs.getString("lastMajorVersion", "2.8")!!
        if (!lastVersion.equals("2.8", true) && !prefs.getBoolean("disabledForever", false)) {
            prefs.edit().clear().commit()
        }
        prefs.edit().putInt("sessions", prefs.getInt("sessions", 0) + 1).commit()

        PlugDJ.logDebug("Sessions: ${prefs.getInt("sessions", 0)}")

        PlugDJInstance.getCurrent().startSpentTimeTracking()

        val onboarding = getSharedPreferences("onboarding", Context.MODE_PRIVATE)
        // If no first launch time is stored, now is used, leaving a full day, which is more than 4
        // hours, so nothing is cancelled. Example: a first launch 21 hours ago leaves 3 hours.
        // That is within oneDayInMillis / 6 (4 hours), so the onboarding job is cancelled. Once 24
        // hours have passed the outer check fails.
        val firstLaunchTime = onboarding.getLong("firstLaunchTime", System.currentTimeMillis())

        val oneDayInMillis = 1000L * 60 * 60 * 24
        val firstSessionOver24H = firstLaunchTime + oneDayInMillis
        val now = System.currentTimeMillis()

        if (firstSessionOver24H > now) {
            if (firstSessionOver24H - now <= oneDayInMillis / 6) {
                OnboardingNotifications.cancelJob(this@InitActivity, 100, 1)
            }
        }

        // plugDJ!! throws if no instance is attached; the floating window notification is
        // scheduled only for non-guest users.
        if (!plugDJ!!.me.isGuest) {
            pdjApplication.scheduleFloatingWindowNotification()
        }

        plugDJ?.let { pdj ->
            val blackList = pdjApplication.remoteConfig.getString("blacklistedExtensions").split(",").toList()
            pdj.extensionManager.also { extMgr ->
                extMgr.setBlacklist(blackList)
                extMgr.registerPackageReceiver()
                extMgr.scanInstalledExtensions()
                // Only whitelisted available extensions are loaded, and each load sends an
                // analytics event labelled "name:package".
                extMgr.getAvailableExtensions().filter(extMgr::isWhitelisted).forEach {
                    extMgr.loadExtension(it)
                    pdjApplication.tracker.send(HitBuilders.EventBuilder()
                            .setCategory("Extension")
                            .setAction("Run")
                            .setLabel("${it.name}:${it.appPackage}")
                            .build())
                }
            }
        }

        // Routing touches activities, so it is posted to the main thread.
        PlugDJ.runOnMainThread {
            dismissReconnectDialog()
        }
    }

    @Throws(IOException::class)
    override fun onInitData(csrf: String, socketAddress: String, lastActivityTime: Long) {
        csrfToken = csrf
        // The socket address received is stored as the session token.
        val sessionToken = socketAddress
        val pdj = PlugDJInstance.getOrCreate(applicationContext, cookie)
        PlugDJ.logDebug("WebSocket address: $socketAddress")
        pdj.setSessionToken(sessionToken)
        // lastActivityTime is treated as elapsed milliseconds. For example, now = 1,000,000 and
        // lastActivityTime = 60,000 store 940,000.
        pdj.setLastActivityTime(System.currentTimeMillis() - lastActivityTime)

        // A logged-in session starts init directly on the calling thread. Otherwise HomeActivity
        // receives the csrf token, and its result returns through onActivityResult with code 55.
        if (loggedIn) {
            updateFeedbackPrefs(true)
        } else {
            Intent(this, HomeActivity::class.java).also {
                val bundle = Bundle()
                bundle.putString("csrf", csrf)
                it.putExtras(bundle)
                startActivityForResult(it, 55)
            }
        }
    }

    override fun onCookie(newSessionCookie: String) {
        PlugDJ.logDebug("New session created!")
        // The new cookie is kept in memory for onInitData and persisted. The stored loggedIn flag
        // is reset, but the in-memory loggedIn field is left unchanged.
        cookie = newSessionCookie
        PlugDJInstance.putAccountValue(this,"cookie", newSessionCookie)
        PlugDJInstance.putAccountFlag(this, "loggedIn", false)
    }

    override fun onSessionError(ex: Exception) {
        onError(ex)
    }
}
