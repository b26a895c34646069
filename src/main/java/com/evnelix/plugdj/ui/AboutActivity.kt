/*
 * Shows the about screen with a custom toolbar: a back button that calls onBackPressed, a feedback
 * button that opens the feedback dialog with an empty callback, and a translated title. The title
 * is also set as the task description on Lollipop and newer. The toolbar becomes the support
 * action bar only after its views are wired, and the bar's own home, up and title displays are
 * then turned off so only the custom views show.
 */
package com.evnelix.plugdj.ui

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton

class AboutActivity : PlugDJBaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var titleView: TextView
    private lateinit var logoButton: PlugIconOnlyButton
    private lateinit var optionButton: PlugIconOnlyButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about2)

        toolbar = findViewById(R.id.toolbar)
        titleView = toolbar.findViewById(R.id.title)
        titleView.setPadding(0, 0, 0, 0)

        logoButton = toolbar.findViewById(R.id.logo)
        logoButton.setIcon(R.drawable.icon_back)
        logoButton.setOnClickListener { onBackPressed() }

        optionButton = toolbar.findViewById(R.id.option)
        optionButton.visibility = View.VISIBLE
        optionButton.setIcon(R.drawable.icon_feedback)
        optionButton.setOnClickListener { showFeedbackDialog(Runnable {}) }

        setActivityTitle(PlugDJApplication.getTranslation().about.ACTIVITY_TITLE)

        setSupportActionBar(toolbar)



        // The !! throws if no action bar is set, so these calls must come after
        // setSupportActionBar.
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(false)
        getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        getSupportActionBar()!!.setDisplayShowHomeEnabled(false)


    }

    fun setActivityTitle(title: String) {
        titleView.setText(title)
        // ActivityManager.TaskDescription and setTaskDescription need API 21, so older devices get
        // only the toolbar title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(ActivityManager.TaskDescription(title, null, resources.getColor(R.color.toolbar_bg)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
