/*
 * Base activity that inflates a configurable layout, sets up a custom toolbar and an optional cast
 * button, then hosts one fragment at a time in the content frame. A subclass must call
 * setLayoutResId before this onCreate reaches setContentView, or the default layout is used.
 * setTitle and setToolbarTitle both write the toolbar title and the recent-apps task label. Back
 * presses, including taps on the logo, go through the current fragment when it implements
 * ReadyProvider, so that fragment can hold the user on screen until it reports ready.
 */
package com.evnelix.plugdj.ui.views

import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.app.MediaRouteButton
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.android.gms.cast.framework.CastButtonFactory
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.InitActivity
import com.evnelix.plugdj.ui.PlugDJBaseActivity
import com.evnelix.plugdj.utils.ReadyProvider

open class ToolbarActivity : PlugDJBaseActivity() {
    lateinit var castButton: MediaRouteButton
    var toolbar: Toolbar? = null
        private set

    open val castEnabled: Boolean = false
    var titleView: TextView? = null
    lateinit var optionButton: PlugIconOnlyButton
        private set
    lateinit var logoButton: PlugIconOnlyButton
        private set
    private var currentFragment: Fragment? = null

    /**
     * Any replacement layout must contain the toolbar and its title view, because onCreate
     * dereferences both with !!.
     */
    private var layoutResId = R.layout.activity_base

    override val isPipAllowed: Boolean = true

    protected fun setLayoutResId(layoutResId: Int) {
        this.layoutResId = layoutResId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips all view setup, so toolbar stays null and the lateinit buttons stay
        // unassigned.
        if (PlugDJ.getInstance() == null) {
            PlugDJ.logInfo("WUT? INSTANCE IS NULL, RESTARTING")
            startActivity(Intent(this, InitActivity::class.java))
            finish()
            return
        }
        setContentView(layoutResId)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        titleView = toolbar!!.findViewById(R.id.title)
        titleView!!.setPadding(0, 0, 0, 0)
        logoButton = toolbar.findViewById(R.id.logo)
        // Routed through onBackPressed so the ReadyProvider check also applies to the logo.
        logoButton.setOnClickListener { onBackPressed() }
        logoButton.setIcon(R.drawable.icon_back)
        optionButton = toolbar.findViewById(R.id.option)
        optionButton.visibility = View.INVISIBLE
        // An empty title still sets a task label: the app name followed by " - ".
        setToolbarTitle("")
        // The framework title and home icon are turned off, so only the custom title view shows
        // text.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        castButton = findViewById(R.id.chromecast)
        // Without an override of castEnabled, the cast button is inflated but never connected to
        // the cast framework.
        if (castEnabled) {
            CastButtonFactory.setUpMediaRouteButton(this, castButton)
        }
    }

    override fun dispatchWindowInsets(insets: WindowInsetsCompat) {
        applyToolbarInset(toolbar!!)
        super.dispatchWindowInsets(insets)
    }

    fun setFragment(fragment: Fragment, tag: String? = null) {
        if (!isFinishing) {
            val manager = supportFragmentManager
            val transaction = manager.beginTransaction()
            // Stored before commit, which runs asynchronously, so onBackPressed checks the new
            // fragment at once.
            currentFragment = fragment
            transaction.replace(R.id.content_frame, fragment, tag)
            transaction.setTransition(0)
            transaction.commit()
        }
    }

    override fun setTitle(title: CharSequence) {
        titleView?.text = title
        // Task descriptions need API 21 or later; older devices only get the toolbar text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(ActivityManager.TaskDescription(resources.getString(R.string.app_name) + " - " + title, null, resources.getColor(R.color.toolbar_bg)))
        }
    }

    fun setToolbarTitle(title: String) {
        titleView?.text = title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(ActivityManager.TaskDescription(resources.getString(R.string.app_name) + " - " + title, null, resources.getColor(R.color.toolbar_bg)))
        }
    }

    override fun onResume() {
        // Records the concrete subclass name for crash reports on every resume.
        Crashlytics.setString("lastScreen", javaClass.simpleName)
        super.onResume()
    }

    override fun onBackPressed() {
        val fragment = currentFragment
        if (fragment != null && fragment is ReadyProvider) {
            // When the fragment is not ready, the back press is dropped and nothing happens.
            if (fragment.isReady()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }
}
