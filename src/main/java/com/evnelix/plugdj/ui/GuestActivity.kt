/*
 * Shows a non-cancellable loading spinner while it fetches a session with the stored cookie. When
 * the data arrives, it opens HomeActivity with the returned csrf token and the page type, and
 * waits for its result under request code 55. On a session error it logs the error, shows a toast
 * and closes. The stateRestored flag is set once data arrives and kept in the saved bundle, so a
 * recreated screen neither fetches nor shows the spinner again. UI work from the session callbacks
 * is posted through PlugDJ.runOnMainThread.
 */
package com.evnelix.plugdj.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import com.kaopiz.kprogresshud.KProgressHUD
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.manager.InitManager

class GuestActivity : PlugDJBaseActivity(), InitManager.SessionCallback {
    override val isPipAllowed get() = loading
    override val shouldReconnect get() = false

    /**
     * Page type, default 1, forwarded to HomeActivity, which shows the login page for 1 and the
     * signup page otherwise.
     */
    private var type = 0
    private var progressHud: KProgressHUD? = null
    private var loading = false
    private var stateRestored = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        setContentView(R.layout.activity_init)
        // A first launch needs extras; with neither saved state nor extras the !! throws.
        val bundle = savedInstanceState ?: intent.extras!!
        type = bundle.getInt("type", 1)
        stateRestored = bundle.getBoolean("state", false)
        progressHud = KProgressHUD.create(this).apply {
            setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            setLabel("Loading")
            setCancellable(false)
            setAnimationSpeed(1)
            setDimAmount(0f)
            setBackgroundColor(Color.parseColor("#4a4e61"))
            if (!stateRestored) show()
        }
        // A recreated activity does not fetch the session again once onSaveInstanceState
        // has stored "state" as true.
        if (!stateRestored) InitManager.SessionHelper().fetchSession(PlugDJInstance.getAccountValue(this, "cookie"), this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("type", type)
        // This flag tells onCreate that the session data already arrived, so the session fetch is
        // skipped.
        outState.putBoolean("state", stateRestored)
        super.onSaveInstanceState(outState)
    }

    private fun getInfoPreferences() {
        // Reached from the data callback, the error path and onDestroy, so dismiss can run more
        // than once; the ?. skips it when onCreate returned before creating the HUD.
        PlugDJ.runOnMainThread(Runnable { progressHud?.dismiss() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result 0 closes this screen, result 1 restarts the app
        if (requestCode == 55) {
            // Backing out of HomeActivity returns 0 (RESULT_CANCELED), so this screen closes too;
            // codes 1 and 2 both restart, and any other code leaves this screen open.
            if (resultCode == 0) finish() else if (resultCode == 1 || resultCode == 2) PlugDJInstance.getCurrent().restart(this)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onInitData(csrf: String, socketAddress: String, timestamp: Long) {
        PlugDJ.runOnMainThread(Runnable {
            // A screen recreated while loading fetches again; only the live one goes on.
            if (isDestroyed) return@Runnable
            stateRestored = true
            getInfoPreferences()
            val intent = Intent(this@GuestActivity, HomeActivity::class.java)
            val bundle = Bundle()
            bundle.apply {
                putString("csrf", csrf)
                putInt("type", type)
            }
            intent.putExtras(bundle)
            startActivityForResult(intent, 55)
        })
    }

    override fun onCookie(newSessionCookie: String) {}
    override fun onSessionError(throwable: Exception) {
        PlugDJ.logError(throwable)
        showToast("Error: Something went wrong!")
        getInfoPreferences()
        finish()
    }

    private fun showToast(message: String) {
        PlugDJ.runOnMainThread(Runnable { Toast.makeText(this@GuestActivity, message, Toast.LENGTH_SHORT).show() })
    }

    override fun onDestroy() {
        getInfoPreferences()
        super.onDestroy()
    }
}
