/*
 * Handles a friend-request notification action. It looks up the invite by the intent's int "id"
 * extra and passes it to the media manager. Afterwards it always cancels the friend-invite
 * notification and resets the new-invite count.
 */
package com.evnelix.plugdj.service.task

import android.content.Intent
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.service.ServiceTask

object FriendRequestActionTask : ServiceTask {
	override fun start(instance: PlugDJInstance, intent: Intent) {
		val context = instance.context
		// -1 is returned when the extra is missing; the hasInvite checks then decide whether
		// anything is done.
		val id = intent.getIntExtra("id", -1)
		val action = intent.action
		if (action != null) {
			when (action) {
				"com.evnelix.plugdj.ACTION_ADD_FRIEND" -> {
					PlugDJ.logDebug("should accept: $id")
					if (instance.mediaManager.hasInvite(id)) {
						PlugDJ.logDebug("is on the list")
						instance.mediaManager.findInviteById(id)?.let {
							instance.mediaManager.unfriendUser(it)
						}
					}
				}
				"com.evnelix.plugdj.ACTION_IGNORE_FRIEND_REQUEST" -> {
					PlugDJ.logDebug("should ignore")
					if (instance.mediaManager.hasInvite(id)) {
						instance.mediaManager.findInviteById(id)?.let {
							instance.mediaManager.declineInvite(it)
						}
					}
				}
			}
		}
		// These two calls run for every intent, including a null or unknown action, so the
		// notification and the stored count are cleared even when no invite was acted on.
		cancelNotification(instance)
		FriendInvitesTask.clearNewInviteCount(context)
	}

	fun cancelNotification(instance: PlugDJInstance) {
		PlugDJApplication.getNotificationManager().cancel("friendInvites", 53)
	}
}
