/*
 * Fetches friend invites, then on the main thread puts them at the front of the media manager's
 * invite list and turns them into notifications. notifyInvites keeps two values in the private
 * "hiddenNotifications" preferences: the ids already notified and a running count of new invites.
 * Only ids missing from that set can raise a notification. clearNewInviteCount resets the count,
 * and removeHiddenRequest drops one id so that invite can notify again.
 */
package com.evnelix.plugdj.service.task

import android.content.Context
import android.content.Intent
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.api.model.PDJUserInvite
import com.evnelix.plugdj.helper.FriendNotifications
import com.evnelix.plugdj.service.ServiceTask

object FriendInvitesTask : ServiceTask {
	override fun start(instance: PlugDJInstance, intent: Intent) {
		if (!instance.androidOptions.friendNotification || instance.me.isGuest) return

		// The fetch runs on the calling thread; only the list update and the notifications are
		// posted to the main thread.
		val freshInvites = instance.mediaManager.fetchInvites()

		PlugDJ.runOnMainThread(Runnable {
			// A null result skips everything; an empty list is still added, and notifyInvites then
			// returns at once.
			if (freshInvites != null) {
				instance.mediaManager.invites.addAll(0, freshInvites)

				PlugDJ.logDebug("updateFriendNotification")
				notifyInvites(instance, freshInvites)
			}
		})
	}

	@JvmStatic
	fun notifyInvites(instance: PlugDJInstance, invites: List<PDJUserInvite>) {
		if (invites.isEmpty()) return
		// Guests and users with friend notifications off get none, whichever path brings the invites.
		if (!instance.androidOptions.friendNotification || instance.me.isGuest) return

		val prefs = instance.context.getSharedPreferences("hiddenNotifications", Context.MODE_PRIVATE)
		val hiddenRequests = LinkedHashSet<String>(prefs.getStringSet("hiddenFriendRequests", mutableSetOf()))

		val inviteList = mutableListOf<PDJUserInvite>()
		var hasChanged = false
		// Each unseen id is both queued for notification and marked as seen, so a later call with
		// the same invites finds nothing new.
		for (inv in invites) {
			if (!hiddenRequests.contains(inv.id.toString())) {
				inviteList.add(inv)
				hiddenRequests.add(inv.id.toString())
				hasChanged = true
			}
		}

		val numOfNewInvites = prefs.getInt("numOfNewInvites", 0)
		// Example: a stored count of 2 plus 1 unseen invite gives 3, so the pending notification
		// shows 3; with no unseen invites both values match and nothing is shown.
		val newInvites = inviteList.size + numOfNewInvites
		if (numOfNewInvites != newInvites) {
			PlugDJ.logDebug("should create something!")
			// inviteList[0] exists here: newInvites can be 1 only when the stored count is 0 and
			// exactly one invite is unseen.
			if (newInvites == 1) {
				FriendNotifications.showFriendRequest(instance, inviteList[0])
			} else {
				FriendNotifications.showPendingFriendRequests(instance, newInvites)
			}

			val tracker = (instance.context.applicationContext as PlugDJApplication).tracker
			val event = HitBuilders.EventBuilder()
				.setCategory("Push Notification")
				.setAction("Friend Request Pending")
				.setLabel("Sent")
			tracker.send(event.build())
		} else {
			PlugDJ.logDebug("Nothing new...")
		}

		// Preferences are written only when an unseen id was found, which is also the only case
		// where the count changes.
		if (hasChanged) {
			prefs.edit()
				.putStringSet("hiddenFriendRequests", hiddenRequests)
				.putInt("numOfNewInvites", newInvites)
				.apply()
		} else {
			PlugDJ.logDebug("No new invites to notify!")
		}
	}

	fun clearNewInviteCount(context: Context) {
		context.getSharedPreferences("hiddenNotifications", Context.MODE_PRIVATE)
			.edit()
			.putInt("numOfNewInvites", 0)
			.apply()
	}

	fun removeHiddenRequest(instance: PlugDJInstance, id: String) {
		val prefs = instance.context.getSharedPreferences("hiddenNotifications", Context.MODE_PRIVATE)
		// Copy the stored set: SharedPreferences does not persist in-place changes to it
		val hiddenRequests = LinkedHashSet<String>(prefs.getStringSet("hiddenFriendRequests", mutableSetOf())).apply {
			remove(id)
		}
		prefs.edit().putStringSet("hiddenFriendRequests", hiddenRequests).apply()
	}
}
