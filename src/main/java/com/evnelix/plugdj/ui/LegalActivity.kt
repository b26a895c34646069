/*
 * Loads the legal web page in a WebView under a custom toolbar whose back icon calls onBackPressed
 * and whose option button is hidden. The title comes from the translation and, on Lollipop and
 * later, also names the task in the recents list. The WebView is destroyed with the activity.
 */
package com.evnelix.plugdj.ui

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton

class LegalActivity : PlugDJBaseActivity() {
    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null
    private var webView: WebView? = null
    private var backButton: PlugIconOnlyButton? = null
    private var optionButton: PlugIconOnlyButton? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        toolbar = findViewById(R.id.toolbar)
        // The toolbar and its title, logo and option views must exist in activity_legal, or the !!
        // calls throw.
        titleView = toolbar!!.findViewById(R.id.title)
        titleView!!.setPadding(0, 0, 0, 0)
        backButton = toolbar!!.findViewById(R.id.logo)
        backButton!!.setIcon(R.drawable.icon_back)
        backButton!!.setOnClickListener(View.OnClickListener { onBackPressed() })
        optionButton = toolbar!!.findViewById(R.id.option)
        // INVISIBLE, unlike GONE, keeps the button's space in the toolbar layout.
        optionButton!!.visibility = View.INVISIBLE
        webView = findViewById(R.id.webview)
        setLegalTitle(PlugDJApplication.getTranslation().legal.ACTIVITY_TITLE)
        setSupportActionBar(toolbar)
        // The default up arrow, title and home display are turned off so only the custom toolbar
        // views show.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        webView!!.loadUrl("https://plug.dj/legal")
    }

    fun setLegalTitle(title: String) {
        titleView!!.text = title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTaskDescription(ActivityManager.TaskDescription(title, null, resources.getColor(R.color.toolbar_bg)))
    }

    override fun onDestroy() {
        webView!!.destroy()
        super.onDestroy()
    }
}
