/*
 * Base activity that ties a screen to the current session instance: it listens for connection and
 * session events, blocks the UI with a reconnect dialog while the websocket is down, and turns
 * failed requests into toasts. It also runs a floating video panel across onStart, onResume and
 * onStop, tracks whether a Cast route exists, and pushes window insets to child fragments. Shared
 * dialogs for exit, guest sign-in, rating, feedback and room sharing are built here so subclasses
 * can call them. Listener registration is guarded by a flag, so onCreate, onStart and onResume can
 * each try it, and onDestroy undoes it along with the media router callback and the reconnect
 * dialog.
 */
package com.evnelix.plugdj.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.media.MediaRouteSelector
import android.support.v7.media.MediaRouter
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.BooleanEvent
import com.evnelix.plugdj.api.appevents.EmptyEventF
import com.evnelix.plugdj.api.appevents.ErrorRequestEvent
import com.evnelix.plugdj.api.appevents.WebSocketConnectedEvent
import com.evnelix.plugdj.api.backend.model.PDJStatus
import com.evnelix.plugdj.api.events.KillSessionEvent
import com.evnelix.plugdj.api.events.NameChangedEvent
import com.evnelix.plugdj.api.model.PDJMe
import com.evnelix.plugdj.api.model.PDJRoom
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.translation.PDJLeftMenuSection
import com.evnelix.plugdj.api.translation.PDJOtherSection
import com.evnelix.plugdj.api.translation.PDJSettingsSection
import com.evnelix.plugdj.api.websocket.WebSocketClient
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.fragments.ContextConsumer
import com.evnelix.plugdj.ui.views.PDJFeedbackView
import com.evnelix.plugdj.ui.views.VideoPanel
import xyz.pelvitro.dhttp.RestCall
import xyz.pelvitro.dhttp.exception.HTTPException
import java.net.ConnectException
import java.net.UnknownHostException

@SuppressLint("Registered")
open class PlugDJBaseActivity : AppCompatActivity(), VideoPanel.PanelListener {

    /**
     * Last insets delivered to the root view listener; it stays null until the first dispatch, and
     * until then applyToolbarInset does nothing.
     */
    var windowInsets: WindowInsetsCompat? = null
        private set
    /**
     * Created lazily in onStart, and only when the panel conditions hold there, so every later use
     * checks it for null first.
     */
    private var pipController: VideoPanel? = null

    /**
     * Translation sections are read once, when the activity is constructed, so a later translation
     * change is not seen by this instance.
     */
    private val settingsSection: PDJSettingsSection = PlugDJApplication.getTranslation().settings
    private val leftMenuSection: PDJLeftMenuSection = PlugDJApplication.getTranslation().leftMenu
    private val otherSection: PDJOtherSection = PlugDJApplication.getTranslation().other

    private val preferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) { getSharedPreferences("info", Context.MODE_PRIVATE) }
    private var reconnectDialog: Dialog? = null
    private var routerCallback: MediaRouter.Callback? = null

    /**
     * Hooks for subclasses: isPipAllowed gates the video panel in onStart, onResume and onStop;
     * shouldFinishOnKillSession decides whether a kill-session event closes the screen;
     * shouldReconnect gates the reconnect dialog on both the initial check and disconnect events.
     */
    open val isPipAllowed: Boolean = true
    open val shouldFinishOnKillSession: Boolean = true
    open val shouldReconnect: Boolean
        get() = true

    /**
     * Makes registerListeners and unregisterListeners idempotent, because registration is
     * attempted in onCreate, onStart and onResume, and a session may only exist by the later
     * calls.
     */
    private var listenersRegistered: Boolean = false
    private val roomListener = RoomEventListener()
    private val appEventListener = AppEventListener()

    /**
     * Any websocket state other than CONNECTED, including one still connecting, shows the blocking
     * dialog. With no current session nothing happens. The dialog is removed only by a
     * WebSocketConnectedEvent or onDestroy.
     */
    private fun checkWebSocketConnection() {
        val plugDJ = plugDJ
        if (plugDJ != null && shouldReconnect) {
            val webSocketClient = plugDJ.webSocket
            if (webSocketClient.getState() != WebSocketClient.State.CONNECTED) {
                showReconnectDialog()
            }
        }
    }

    /**
     * Cast selector built from a receiver id read from a system property, with a default string
     * when the property is unset; the same selector is used for the router callback and for
     * hasCastRoute.
     */
    private val routeSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(System.getProperty("cast.receiver.app.id", "CAST_RECEIVER_APP_ID")))
            .build()

    /**
     * Read fresh from the static accessor on every access, so it can change between two reads;
     * methods copy it to a local before null-checking.
     */
    val plugDJ: PlugDJInstance?
        get() = PlugDJInstance.getCurrent()

    /**
     * Casts the Application object on first use, which throws ClassCastException if the app runs
     * under a different Application class.
     */
    val pdjApplication: PlugDJApplication by lazy(LazyThreadSafetyMode.NONE) { application as PlugDJApplication }

    /**
     * Scans every route MediaRouter currently knows on each read, so the result reflects the live
     * router state rather than a cached value.
     */
    val hasCastRoute: Boolean
        get() = MediaRouter.getInstance(applicationContext).routes.any { it.matchesSelector(routeSelector) }

    /**
     * Any dialog already shown is dismissed first, so repeated disconnect events leave one dialog
     * rather than a stack. The dialog cannot be closed by back or an outside touch, so only a
     * connect event or destroy removes it.
     */
    private fun showReconnectDialog() {
        dismissReconnectDialog()

        val dialog = Dialog(this, R.style.ReconnectDialogTheme)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_reconnect)
        dialog.show()
        reconnectDialog = dialog
    }

    private fun dismissReconnectDialog() {
        reconnectDialog?.dismiss()
        reconnectDialog = null
    }

    /**
     * UnknownHostException and ConnectException are only logged. An HTTPException with status
     * 401..499 has its body parsed as JSON: the first element of the "data" array becomes the
     * message, and otherwise the "status" field is read as PDJStatus and its name is used. For
     * example, a 403 with body {"data":["x"]} gives "API Error\nx", while a 500 gives "Network
     * Error\nHTTPException". Any other exception gives "Error\n" plus its class name.
     */
    protected open fun showNetworkError(exception: Exception, restCall: RestCall<*>?) {
        PlugDJ.logError("Network Exception", exception)

        if (exception is UnknownHostException || exception is ConnectException) {
        } else {
            var builder = StringBuilder()
            if (exception is HTTPException) {
                val statusCode = exception.statusCode

                // The range starts at 401, so a 400 response takes the "Network Error" branch, not
                // the body-parsing one.
                if (statusCode in 401..499) {
                    val gson = Gson()

                    try {
                        val backendError = gson.fromJson(exception.response.body, JsonObject::class.java)

                        PlugDJ.logDebug(exception.response.body)

                        var error: String? = null
                        val reason = backendError.get("data")
                        // Requires "data" to be present, non-null, an array and non-empty. A
                        // non-primitive first element makes asString throw, and that is caught
                        // below.
                        if (reason != null && !reason.isJsonNull && reason.isJsonArray && reason.asJsonArray.size() >= 1) {
                            val reasonUnknown = reason.asJsonArray.get(0)
                            error = reasonUnknown.asString
                        }

                        builder.append("API Error").append('\n')

                        if (error != null) {
                            builder.append(error)
                        } else {
                            // When "status" is absent or unparseable, this path throws, and the
                            // catch below turns it into the generic message.
                            val status = gson.fromJson(backendError.get("status"), PDJStatus::class.java)
                            builder.append(status.name)
                        }
                    } catch (e: Exception) {
                        PlugDJ.logError("Unexpected exception when trying to parse backend error!", exception)
                        // Replaces the builder entirely, dropping any "API Error" text already
                        // appended before the failure.
                        builder = StringBuilder("Something went wrong!\n")
                        builder.append(e.javaClass.simpleName)
                    }
                } else {
                    builder.append("Network Error").append('\n').append(exception.javaClass.simpleName)
                }
            } else {
                builder.append("Error").append('\n').append(exception.javaClass.simpleName)
            }

            // The toast is posted through runOnMainThread, so this method can be called from any
            // thread.
            PlugDJ.runOnMainThread(Runnable { Toast.makeText(this@PlugDJBaseActivity, builder.toString(), Toast.LENGTH_LONG).show() })
        }
    }

    /**
     * Closing the panel also sets showTutorial, which onStart and onResume check, so the panel is
     * not shown or reattached afterwards.
     */
    override fun onDismiss() {
        pipController?.hide()
        plugDJ?.featureSettings?.showTutorial = true
    }

    override fun onHide() {
    }

    /**
     * Positive exits the whole session through the instance's exit; neutral only finishes this
     * activity; negative has no callback and just closes the dialog.
     */
    fun showExitDialog() {
        MaterialDialog.Builder(this)
                .content(leftMenuSection.EXIT_APP_DIALOG_TEXT)
                .positiveText(leftMenuSection.EXIT_APP_DIALOG_POSITIVE)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> PlugDJInstance.getCurrent().exit(this@PlugDJBaseActivity) })
                .negativeText(leftMenuSection.EXIT_APP_DIALOG_NEGATIVE)
                .neutralText(leftMenuSection.EXIT_APP_DIALOG_NEUTRAL)
                .onNeutral(MaterialDialog.SingleButtonCallback { _, _ -> finish() })
                .build().show()
    }

    /**
     * The optional args are forwarded unchanged as extras to SettingsActivity, and the dialog is
     * dismissed after the activity is started.
     */
    fun showFloatingWindowDialog(args: Bundle?) {
        MaterialDialog.Builder(this)
                .title(settingsSection.FLOATING_WINDOW_DIALOG_TITLE)
                .content(settingsSection.FLOATING_WINDOW_DIALOG_CONTENT)
                .positiveText(settingsSection.FLOATING_WINDOW_DIALOG_GO_TO_SETTINGS)
                .negativeText(settingsSection.FLOATING_WINDOW_DIALOG_NOT_NOW)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    val intent = Intent(this@PlugDJBaseActivity, SettingsActivity::class.java)
                    if (args != null) {
                        intent.putExtras(args)
                    }
                    startActivity(intent)
                    dialog.dismiss()
                })
                .build().show()
    }

    /**
     * Both buttons share one intent, one bundle and one analytics builder. Each sets its action
     * before sending and writes "type": 2 for sign-up and 1 for login. The label passed in tags
     * the event with where the dialog came from. Neutral has no callback.
     */
    fun showGuestDialog(message: String, label: String) {
        val guestIntent = Intent(this, GuestActivity::class.java)
        val args = Bundle()

        val eventBuilder = HitBuilders.EventBuilder().setCategory("Dialog").setLabel(label)

        MaterialDialog.Builder(this)
                .title(otherSection.GUEST_DIALOG_TITLE)
                .negativeText(otherSection.GUEST_DIALOG_SIGNUP)
                .positiveText(otherSection.GUEST_DIALOG_LOGIN)
                .neutralText(otherSection.GUEST_DIALOG_NEUTRAL)
                .content(message)
                .onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                    eventBuilder.setAction("Sign Up")
                    (applicationContext as PlugDJApplication).tracker.send(eventBuilder.build())

                    args.putInt("type", 2)
                    guestIntent.putExtras(args)
                    startActivity(guestIntent)
                })
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    eventBuilder.setAction("Login")
                    (applicationContext as PlugDJApplication).tracker.send(eventBuilder.build())

                    args.putInt("type", 1)
                    guestIntent.putExtras(args)
                    startActivity(guestIntent)
                })
                .show()
    }

    /**
     * Writes with commit so the flags are on disk before returning. disable=true sets
     * disabledForever; false sets disabled and stores "2.8" as lastMajorVersion. Either flag makes
     * showFeedbackIfNeeded skip the prompt.
     */
    @SuppressLint("ApplySharedPref")
    private fun updateFeedbackPrefs(disable: Boolean) {
        val feedbackPreferences = getSharedPreferences("feedback", Context.MODE_PRIVATE)
        if (disable) {
            feedbackPreferences.edit().putBoolean("disabledForever", true).commit()

        } else {
            feedbackPreferences.edit().putString("lastMajorVersion", "2.8").putBoolean("disabled", true).commit()
        }
    }

    /**
     * Tries the market: scheme first; if no activity can handle it, it falls back to the web store
     * URL for the same package.
     */
    fun openGooglePlay(appPackageName: String = packageName) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
        }

    }

    /**
     * Each fragment implementing ContextConsumer receives this activity before the framework's own
     * handling runs.
     */
    override fun onUserLeaveHint() {
        val stackEntries = supportFragmentManager.fragments
        if (stackEntries != null) {
            for (fragment in stackEntries) {
                if (fragment is ContextConsumer) {
                    fragment.accept(this)
                }
            }
        }

        super.onUserLeaveHint()
    }

    /**
     * The invite parameter is built from the current user's id, which becomes the text "null" when
     * there is no user. The long link points at the room slug, or at the site root when no room is
     * given. The image URL dereferences plugDJ with !!, so this requires an active session.
     */
    fun shareRoom(room: PDJRoom?) {
        val endpoint = "?invite=" + plugDJ?.me?.id
        val builder: Uri = if (room != null) {
            Uri.parse("https://plug.dj/" + room.slug + endpoint)
        } else {
            Uri.parse("https://plug.dj/" + endpoint)
        }

        val link = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(builder)
                .setDynamicLinkDomain("links.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.evnelix.plugdj").build())
                .setIosParameters(DynamicLink.IosParameters.Builder("com.evnelix.plugdj").setAppStoreId("YOUR_APP_STORE_ID").build())
                .setSocialMetaTagParameters(
                        DynamicLink.SocialMetaTagParameters.Builder()
                                .setDescription(otherSection.SHARE_SOCIAL_DESCRIPTION)
                                .setTitle(otherSection.SHARE_SOCIAL_TITLE)
                                .setImageUrl(Uri.parse(plugDJ!!.queueManager.getAssetUri("images/fbimage.jpg").toString())).build())
                .setGoogleAnalyticsParameters(
                        DynamicLink.GoogleAnalyticsParameters.Builder().setSource("pdj_android_share")
                                .setMedium(if (room != null) "rightmenu_share_button" else "popup_share_link").build())
                .buildShortDynamicLink()
                .addOnSuccessListener { shortDynamicLink: ShortDynamicLink ->
                    val message = if (room != null) otherSection.SHARE_TEXT_ROOM.replace("%room%", room.name).replace("%link%", shortDynamicLink.shortLink.toString()).replace("%username%", plugDJ?.me?.username ?: "UNKNOWN") else otherSection.SHARE_TEXT_DASHBOARD.replace("%link%", shortDynamicLink.shortLink.toString())
                    // The message is built from the short link only after async link creation
                    // succeeds. The room text replaces %room%, %link% and %username% (falling back
                    // to "UNKNOWN"); the dashboard text replaces only %link%.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(Intent.createChooser(intent, otherSection.SHARE_DIALOG_TITLE))
                }
    }

    /**
     * The view is hidden first and becomes visible only if neither feedback flag is set and either
     * sessions >= 3 or spentTime >= 15. For example, sessions=2 and spentTime=20 shows it. The
     * counters are only read here. The three screens are wired whenever the flags are clear, even
     * if the view stays hidden.
     */
    fun showFeedbackIfNeeded(feedbackView: PDJFeedbackView) {
        feedbackView.setVisibility(View.GONE)

        val feedbackPreferences = getSharedPreferences("feedback", Context.MODE_PRIVATE)
        val forever = feedbackPreferences.getBoolean("disabledForever", false)
        val disable = feedbackPreferences.getBoolean("disabled", false)

        if (!forever && !disable) {
            val sessions = feedbackPreferences.getInt("sessions", 0)
            val spentTime = feedbackPreferences.getInt("spentTime", 0)

            if (sessions >= 3 || spentTime >= 15) {
                feedbackView.setVisibility(View.VISIBLE)
                pdjApplication.tracker.send(
                        HitBuilders.EventBuilder().setCategory("Rate App Notification")
                                .setAction("View").setLabel(javaClass.simpleName)
                                .build()
                )
            }

            val feedbackSection = PlugDJApplication.getTranslation().feedbackSection

            // Second screen after "no thanks": its negative button sets the soft disabled flag.
            // Its positive button opens the feedback dialog, and there only the dialog's negative
            // button sets that flag.
            val askAgainScreen = PDJFeedbackView.FeedbackScreen(feedbackSection.RATE_APP_TITLE2, feedbackSection.RATE_APP_NEGATIVE2, feedbackSection.RATE_APP_POSITIVE2,
                    View.OnClickListener {
                        updateFeedbackPrefs(false)
                        feedbackView.setVisibility(View.GONE)
                    },
                    View.OnClickListener {
                        showFeedbackDialog(Runnable { updateFeedbackPrefs(false) })
                        feedbackView.setVisibility(View.GONE)
                    })

            // Screen after the positive answer: declining sets the soft disabled flag, while
            // agreeing opens the store and sets disabledForever.
            val sendReviewScreen = PDJFeedbackView.FeedbackScreen(feedbackSection.RATE_APP_TITLE3, feedbackSection.RATE_APP_NEGATIVE3, feedbackSection.RATE_APP_POSITIVE3,
                    View.OnClickListener {
                        pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Rate App Notification").setAction("I Love It! + No Thanks").setLabel("No Feedback").build())
                        updateFeedbackPrefs(false)
                        feedbackView.setVisibility(View.GONE)
                    },
                    View.OnClickListener {
                        feedbackView.setVisibility(View.GONE)
                        pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Rate App Notification").setAction("I Love It! + Ok, Sure").setLabel("Rate App").build())
                        openGooglePlay()
                        updateFeedbackPrefs(true)
                    })

            // Entry screen. It is declared last because its buttons switch to the two screens
            // above: negative to askAgainScreen, positive to sendReviewScreen.
            val startingScreen = PDJFeedbackView.FeedbackScreen(feedbackSection.RATE_APP_TITLE1, feedbackSection.RATE_APP_NEGATIVE1, feedbackSection.RATE_APP_POSITIVE1,
                    View.OnClickListener {
                        pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Rate App Notification").setAction("No Thanks").setLabel("Close").build())
                        feedbackView.setFeedbackScreen(askAgainScreen)
                    },
                    View.OnClickListener {
                        feedbackView.setFeedbackScreen(sendReviewScreen)
                    })

            feedbackView.setFeedbackScreen(startingScreen)
        }
    }

    /**
     * onCancel runs only from the negative button. The positive button's listener is replaced
     * after build, so the dialog stays open on invalid input and closes only after a send.
     */
    fun showFeedbackDialog(onCancel: Runnable) {
        val feedbackSection = PlugDJApplication.getTranslation().feedbackSection

        val dialog = MaterialDialog.Builder(this)
                .customView(R.layout.dialog_feedback, true)
                .title(feedbackSection.FEEDBACK_DIALOG_TITLE)
                .positiveText(feedbackSection.FEEDBACK_DIALOG_POSITIVE)
                .negativeText(feedbackSection.FEEDBACK_DIALOG_NEGATIVE)
                .onNegative(MaterialDialog.SingleButtonCallback { _, _ -> onCancel.run() })
                .build()

        // customView is non-null because the builder set a custom layout above.
        val feedbackInput = dialog.customView!!.findViewById<EditText>(R.id.feedback_et)

        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener {
            val value = feedbackInput.text.toString()
            // Input shorter than 10 characters is rejected with a toast; for example, a
            // 9-character message stays in the dialog.
            if (value.length < 10) {
                Toast.makeText(this, feedbackSection.FEEDBACK_DIALOG_MESSAGE_TOO_SHORT, Toast.LENGTH_SHORT).show()
            } else {
                val me = PlugDJ.getInstance().me

                sendFeedbackEmail(me, value)
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * The body holds a block of Build fields, then the user's text and user id. ACTION_SENDTO with
     * a bare mailto: URI limits the chooser to email handlers, and the subject also carries the
     * user id.
     */
    private fun sendFeedbackEmail(me: PDJMe, input: String) {
        val deviceInfo = "=======================\n" +
                "      DEVICE INFO\n" +
                "=======================\n" +
                " RELEASE " + Build.VERSION.RELEASE + "\n" +
                " DEVICE " + Build.DEVICE + "\n" +
                " MODEL " + Build.MODEL + "\n" +
                " PRODUCT " + Build.PRODUCT + "\n" +
                " BRAND " + Build.BRAND + "\n" +
                " DISPLAY " + Build.DISPLAY + "\n" +
                " UNKNOWN " + Build.UNKNOWN + "\n" +
                " HARDWARE " + Build.HARDWARE + "\n" +
                " ID " + Build.ID + "\n" +
                " MANUFACTURER " + Build.MANUFACTURER + "\n" +
                " USER " + Build.USER + "\n" +
                " HOST " + Build.HOST + "\n\n" +
                "=======================\n" +
                "      FEEDBACK\n" +
                "=======================\n" +
                input + "\n\n USER ID: " + me.id + "\n"

        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("mobile-feedback@app.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + me.id)
        emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo)
        startActivity(Intent.createChooser(emailIntent, "Choose an email provider"))
    }

    /**
     * Connection-level events go to appEventListener and session events to roomListener. With no
     * current session nothing is registered and the flag stays false, so a later lifecycle call
     * can retry.
     */
    private fun registerListeners() {
        val plugDJ = plugDJ
        if (plugDJ != null && !listenersRegistered) {
            listenersRegistered = true
            plugDJ.connectionManager.register(
                appEventListener,
                ErrorRequestEvent::class.java,
                BooleanEvent::class.java,
                WebSocketConnectedEvent::class.java,
                EmptyEventF::class.java)
            plugDJ.sessionManager.register(
                roomListener,
                NameChangedEvent::class.java,
                KillSessionEvent::class.java)
        }
    }

    private fun unregisterListeners() {
        val plugDJ = plugDJ
        if (plugDJ != null && listenersRegistered) {
            plugDJ.connectionManager.unregister(appEventListener)
            plugDJ.sessionManager.unregister(roomListener)
            listenersRegistered = false
        }
    }

    /**
     * Sends the "Available" analytics event only the first time a route is seen, using a flag kept
     * in the "chromecast" preferences. Unavailability does nothing. Subclasses can override this
     * to react to changes.
     */
    protected open fun onChromecastAvailabilityChanged(available: Boolean) {
        if (available && !chromecastPreferences.getBoolean("available", false)) {
            pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Chromecast").setAction("Available").build())
            chromecastPreferences.edit().putBoolean("available", true).apply()
        }
    }

    /**
     * Lazy, so it is safe to declare after the method above that reads it; the preferences file is
     * opened on first use.
     */
    private val chromecastPreferences: SharedPreferences by lazy { getSharedPreferences("chromecast", Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragment state is dropped so that fragments are not restored
        if (savedInstanceState != null) {
            val FRAGMENTS_TAG = "android:support:fragments"
            savedInstanceState.remove(FRAGMENTS_TAG)
        }
        super.onCreate(savedInstanceState)

        // Listeners are registered before the connection check, so a connect event arriving just
        // after the check can still dismiss the dialog.
        registerListeners()
        checkWebSocketConnection()
        setupWindowInsets()

        // Each route add, remove or change re-scans all routes instead of inspecting the single
        // route passed in. Discovery is requested actively, and the callback is kept so onDestroy
        // can remove it.
        MediaRouter.getInstance(applicationContext).addCallback(routeSelector, object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
                super.onRouteAdded(router, info)
                onChromecastAvailabilityChanged(hasCastRoute)
            }

            override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
                super.onRouteRemoved(router, info)
                onChromecastAvailabilityChanged(hasCastRoute)
            }

            override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                super.onRouteChanged(router, info)
                onChromecastAvailabilityChanged(hasCastRoute)
            }
        }.also { routerCallback = it }, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
    }

    /**
     * The listener stores the insets, forwards them to fragments and returns them unchanged, so
     * the views' normal inset handling still applies.
     */
    private fun setupWindowInsets() {
        val content = window.decorView
        ViewCompat.setOnApplyWindowInsetsListener(content.rootView) { _, insets -> this@PlugDJBaseActivity.windowInsets = insets; dispatchWindowInsets(insets); insets }
    }

    /**
     * Only LinearLayout and RelativeLayout params get the stable top inset as a top margin; other
     * parent types are left unchanged.
     */
    protected fun applyToolbarInset(toolbar: Toolbar) {
        val windowInsets = windowInsets
        if (windowInsets != null) {
            val layoutParams = toolbar.layoutParams
            if (layoutParams is LinearLayout.LayoutParams) {
                layoutParams.topMargin = windowInsets.stableInsetTop
            } else if (layoutParams is RelativeLayout.LayoutParams) {
                layoutParams.topMargin = windowInsets.stableInsetTop
            }
        }
    }

    /**
     * Only BaseFragment instances receive the insets; other fragments are skipped. It is open so
     * subclasses can route insets elsewhere.
     */
    open fun dispatchWindowInsets(insets: WindowInsetsCompat) {
        val stackEntries = supportFragmentManager.fragments
        if (stackEntries != null) {
            for (fragment in stackEntries) {
                if (fragment is BaseFragment) {
                    fragment.applyWindowInsets(insets)
                }
            }
        }
    }

    /**
     * The panel player is reattached only if the panel exists and is attached and neither the
     * tutorial nor the snooze flag is set; otherwise the tutorial flag hides it. When isPipAllowed
     * is true, plugDJ is dereferenced with !!, so a session must exist. The activity is then
     * registered as current with the extension API.
     */
    override fun onResume() {
        registerListeners()

        if (isPipAllowed) {
            if (pipController != null && pipController!!.isAttached && !plugDJ!!.featureSettings.showTutorial && !plugDJ?.featureSettings!!.pipSnoozed) {
                pipController!!.attachPlayer()
            } else if (plugDJ!!.featureSettings.showTutorial && pipController != null) {
                pipController!!.hide()
            }
        }

        plugDJ?.extensionManager?.api?.setCurrentActivity(this)

        super.onResume()
    }

    /**
     * Every forward navigation started through this activity slides the new screen in from the
     * right.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }

    /**
     * Back and finish use the reverse slide, so leaving a screen mirrors entering it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
    }

    override fun onStart() {
        checkWebSocketConnection()
        registerListeners()

        // The panel needs videoStream on and snooze off. It is created once per activity and shown
        // only when a room state exists and the tutorial flag is unset.
        if (isPipAllowed && plugDJ?.featureSettings!!.videoStream && !plugDJ?.featureSettings!!.pipSnoozed) {
            PlugDJ.logDebug("PiP Allowed: ${this.javaClass.name}")

            if (pipController == null) {
                pipController = VideoPanel(plugDJ as PlugDJ, window.decorView.rootView as ViewGroup)
            }

            PlugDJ.logDebug("PIP snoozed? ${plugDJ?.featureSettings?.showTutorial}")

            if (plugDJ != null && plugDJ!!.roomManager.roomState != null &&
                !plugDJ!!.featureSettings.showTutorial) {

                pipController!!.listener = this
                pipController!!.show()
            }
        }

        // Any RuntimeException from querying Cast routes is swallowed so onStart still reaches
        // super.
        try {
            onChromecastAvailabilityChanged(hasCastRoute)
        } catch (ignored: RuntimeException) {}

        super.onStart()
    }

    override fun onStop() {
        // The panel is hidden only if it is attached, so a panel never shown is left alone.
        if (isPipAllowed && pipController != null && pipController!!.isAttached) {
            pipController!!.hide()
        }

        // The current activity is cleared only if it is still this one. A newly opened activity
        // may have already set itself in its onResume, which runs before this onStop.
        if (plugDJ?.extensionManager?.api?.getCurrentActivity() == this) {
            plugDJ?.extensionManager?.api?.setCurrentActivity(null as Activity?)
        }

        super.onStop()
    }

    /**
     * Unregisters listeners, removes the router callback and dismisses the reconnect dialog, so
     * none of them outlive the activity.
     */
    override fun onDestroy() {
        unregisterListeners()
        routerCallback?.let { MediaRouter.getInstance(applicationContext).removeCallback(it) }
        routerCallback = null
        dismissReconnectDialog()

        super.onDestroy()
    }

    /**
     * A name change shows an informational dialog. A kill-session event finishes the activity only
     * when shouldFinishOnKillSession allows it.
     */
    private inner class RoomEventListener : WebSocketEventDispatcher.WebSocketEventListener {
        override fun onAppEvent(instance: PlugDJ?, event: EventHandler?, roomState: PDJRoomState?, o: Any?) {
            if (event is NameChangedEvent) {
                MaterialDialog.Builder(this@PlugDJBaseActivity)
                        .title(otherSection.ALERT_USER_NAME_CHANGED_TITLE)
                        .content(otherSection.ALERT_USER_NAME_CHANGED_CONTENT)
                        .positiveText(otherSection.ALERT_USER_NAME_CHANGED_OK)
                        .build().show()
            } else if (event is KillSessionEvent) {
                if (shouldFinishOnKillSession) {
                    finish()
                }
            }
        }
    }

    /**
     * A request error is routed to showNetworkError, and a BooleanEvent is handled as a websocket
     * disconnect, showing the reconnect dialog when allowed. A connect event dismisses that
     * dialog.
     */
    private inner class AppEventListener : AppEventManager.AppEventListener {
        override fun onAppEvent(instance: PlugDJ, event: AppEvent, o: Any?) {
            if (event is ErrorRequestEvent) {
                val exception = event.error
                showNetworkError(exception, event.request)
            } else if (event is BooleanEvent) {
                PlugDJ.logDebug("WebSocketDisconnectedEvent")
                if (shouldReconnect) {
                    showReconnectDialog()
                }
            } else if (event is WebSocketConnectedEvent) {
                PlugDJ.logDebug("WebSocketConnectedEvent")
                dismissReconnectDialog()
            } else if (event is EmptyEventF) {

            }
        }
    }
}
