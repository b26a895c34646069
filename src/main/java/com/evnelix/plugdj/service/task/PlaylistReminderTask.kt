/*
 * Shows the day-six onboarding notification and sends an analytics event when no playlists are
 * held and push notifications are on; otherwise it does nothing.
 */
package com.evnelix.plugdj.service.task

import android.content.Intent
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.ServiceTask

class PlaylistReminderTask : ServiceTask {
	override fun start(instance: PlugDJInstance, intent: Intent) {
		val playlistManager = instance.settingsManager
		// The playlists checked are those of instance.settingsManager; the local name is only an
		// alias for it.
		if (playlistManager.playlists.isEmpty() && instance.androidOptions.pushNotifications) {
			val context = instance.context
			OnboardingNotifications.notifications.run {
				createOnboardingNotification(context).let {
					buildDaySixNotification(context, it)
					showNotification(6, it)
				}
			}
			val tracker = (instance.context.applicationContext as PlugDJApplication).tracker
			val event = HitBuilders.EventBuilder()
				.setCategory("Push Notification (Day)")
				.setAction("Day 1/X -  Create Your First Playlist")
				.setLabel("Sent")
			// Sent only in the branch that shows the notification, so each event matches one
			// notification shown.
			tracker.send(event.build())
		}
	}
}
