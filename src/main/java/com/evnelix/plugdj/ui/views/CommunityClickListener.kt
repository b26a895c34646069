/*
 * Opens CommunityActivity from the target view's context on click, clearing activities above an
 * existing instance and allowing launch from any context.
 */
package com.evnelix.plugdj.ui.views

import android.content.Intent
import android.view.View
import com.evnelix.plugdj.ui.CommunityActivity

internal class CommunityClickListener(private val target: View) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent: Intent = Intent(target.context, CommunityActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        target.context.startActivity(intent)
    }
}
