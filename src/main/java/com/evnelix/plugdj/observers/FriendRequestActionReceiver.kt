/*
 * Hands every non-null broadcast it receives, such as the accept and ignore actions from
 * friend-request notifications, unchanged to PDJTaskService.enqueue; a null intent is dropped.
 */
package com.evnelix.plugdj.observers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.service.PDJTaskService

class FriendRequestActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            PlugDJ.logDebug("Passing task for user id: " + intent.getIntExtra("id", -1))
            PDJTaskService.enqueue(context, intent)
        }
    }
}
