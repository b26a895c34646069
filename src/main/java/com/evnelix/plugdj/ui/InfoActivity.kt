/*
 * Shows a title and message from saved state or intent extras, with an OK button that opens
 * InitActivity and closes this screen. On Lollipop and later it colors the status bar and lets the
 * layout extend past the screen limits. It finishes itself in onStop, so leaving it by any route
 * ends it.
 */
package com.evnelix.plugdj.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.evnelix.plugdj.R
import mehdi.sakout.fancybuttons.FancyButton

class InfoActivity : PlugDJBaseActivity() {
    private var title: String? = null
    private var message: String? = null
    private var loading = false
    override val isPipAllowed get() = loading
    override val shouldReconnect get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        setContentView(R.layout.activity_info)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#1d2028")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        // b is null when the screen is launched without extras, which leaves the layout's own text
        // in place.
        val b = savedInstanceState ?: intent.extras
        findViewById<FancyButton>(R.id.ok_btn).setOnClickListener {
            startActivity(Intent(this, InitActivity::class.java))
            finish()
        }
        val titleTv = findViewById<TextView>(R.id.title_tv)
        val messageTv = findViewById<TextView>(R.id.message_tv)
        // Text is set only when a title exists; a null message then leaves the message view blank.
        if (b != null && b.getString("title") != null) {
            title = b.getString("title")
            message = b.getString("message")
            titleTv.text = title
            messageTv.text = message
        }
    }

    override fun onStop() {
        super.onStop()
        finish()
    }
}
