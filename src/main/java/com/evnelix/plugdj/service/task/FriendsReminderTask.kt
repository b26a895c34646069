/*
 * Shows the day-four onboarding notification and sends a matching analytics event when the friends
 * list is empty and push notifications are on; otherwise it does nothing.
 */
package com.evnelix.plugdj.service.task

import android.content.Intent
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.ServiceTask

class FriendsReminderTask : ServiceTask {
	override fun start(instance: PlugDJInstance, intent: Intent) {
		val fm = instance.mediaManager
		// The friends list is read as it stands when the task runs; nothing here loads it first.
		if (fm.friends.isEmpty() && instance.androidOptions.pushNotifications) {
			val context = instance.context
			OnboardingNotifications.notifications.run {
				createOnboardingNotification(context).let {
					buildDayFourNotification(context, it)
					showNotification(4, it)
				}
			}
			val tracker = (instance.context.applicationContext as PlugDJApplication).tracker
			val event = HitBuilders.EventBuilder()
				.setCategory("Push Notification (Day)")
				.setAction("Day 4/X - Make Friends!")
				.setLabel("Sent")
			// The event is sent only in the branch that shows the notification, so one event is
			// logged per notification.
			tracker.send(event.build())
		}
	}
}
