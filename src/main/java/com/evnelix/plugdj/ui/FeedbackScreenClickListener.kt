/*
 * Switches the given feedback view to a fixed feedback screen on every click, ignoring the clicked
 * view.
 */
package com.evnelix.plugdj.ui

import android.view.View
import com.evnelix.plugdj.ui.views.PDJFeedbackView

class FeedbackScreenClickListener(private val feedbackView: PDJFeedbackView, private val feedbackScreen: PDJFeedbackView.FeedbackScreen): View.OnClickListener {
    override fun onClick(v: View?) {
        feedbackView.setFeedbackScreen(feedbackScreen)
    }

}
