/*
 * Runs as a service task that, when push notifications are on, asks the room manager for one page
 * of rooms with an empty query and, if the page is empty, shows the favorite-community onboarding
 * notification and sends an analytics event. The callback and the waiting thread share a
 * TimedLock: start blocks on it until the callback unlocks it or the wait runs out.
 */
package com.evnelix.plugdj.service.task

import android.content.Intent
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.api.backend.model.RoomArrayModel
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.service.ServiceTask
import com.evnelix.plugdj.utils.Callback
import com.evnelix.plugdj.utils.TimedLock
import java.util.concurrent.TimeoutException

class FavoritesTask : ServiceTask {
	@Throws(TimeoutException::class)
	override fun start(instance: PlugDJInstance, intent: Intent) {
		// Returning here skips the request, the lock and the wait, so nothing is shown.
		if (!instance.androidOptions.pushNotifications) return

		val lock = TimedLock.create()
		instance.roomManager.searchMediaPage("", 1, 1, object : Callback<RoomArrayModel> {
			override fun call(o: RoomArrayModel) {
				onFavoritesLoaded(o as RoomArrayModel)
			}

			private fun onFavoritesLoaded(response: RoomArrayModel) {
				if (response.data.isEmpty()) {
					val context = instance.context
					OnboardingNotifications.notifications.run {
						createOnboardingNotification(context).let {
							buildFavoriteCommunityNotification(context, it)
							showNotification(7, it)
						}
						cancelJob(context, 99, 7)
					}
					val tracker = (instance.context.applicationContext as PlugDJApplication).tracker
					val event = HitBuilders.EventBuilder()
						.setCategory("Push Notification")
						.setAction("Favorite a Community")
						.setLabel("Sent")
					tracker.send(event.build())
				}
				// Unlock sits outside the empty check so the waiting thread is released on both
				// branches; if the callback never runs, start stays blocked until the timeout.
				lock.unlock()
			}
		})

		// Wait up to two minutes for the favorites callback to release the lock
		lock.await(120_000)

		PlugDJ.logDebug("PDJFavoritesTask done!")
	}
}
