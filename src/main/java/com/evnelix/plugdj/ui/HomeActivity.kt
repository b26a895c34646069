/*
 * Hosts the login or signup fragment chosen by the "type" value and keeps the csrf token from
 * GuestActivity for fragments to read. Both values come from saved state first, then from intent
 * extras, and are saved again so a recreated screen gets the same page and token.
 */
package com.evnelix.plugdj.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.ImageView
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.fragments.LoginFragment
import com.evnelix.plugdj.ui.fragments.SignupFragment

class HomeActivity : PlugDJBaseActivity() {
    private var csrfToken: String? = null
    private var pageType = 0
    private var loading = false
    private var currentFragment: Fragment? = null

    override val isPipAllowed get() = loading

    /**
     * Java callers see this getter as getInfoPreferences(); it returns null when the bundle had no
     * "csrf".
     */
    @JvmName("getInfoPreferences")
    fun getCsrfToken() = csrfToken

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        val bundle = savedInstanceState ?: intent.extras!!
        csrfToken = bundle.getString("csrf")
        pageType = bundle.getInt("type", 1)
        setContentView(R.layout.activity_home)
        if (resources.getString(R.string.app_name) == "bug.dj") {
            val imageView = findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(R.drawable.bugdjfull)
        }
        if (pageType == 1) showFragment(LoginFragment()) else showFragment(SignupFragment())
    }

    override val shouldReconnect get() = false

    fun showFragment(fragment: Fragment) {
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
        transaction.replace(R.id.content_frame, fragment)
        transaction.commit()
    }

    override fun onBackPressed() {
        // With type 1 on the signup page, back shows login; on the login page, or whenever type is
        // 2, back falls through to the default and finishes.
        if (currentFragment !is LoginFragment && pageType != 2) showFragment(LoginFragment()) else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("csrf", csrfToken)
        outState.putInt("type", pageType)
        super.onSaveInstanceState(outState)
    }
}
