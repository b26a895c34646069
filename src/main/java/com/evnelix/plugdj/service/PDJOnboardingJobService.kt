/*
 * Turns a scheduled onboarding job into a push notification when push notifications are enabled.
 * It reads an integer "type" from the job extras and records in "onboarding" preferences that this
 * type ran. It then sends an analytics event and fills a notification builder for that type before
 * showing it. Types 4 and 6 instead enqueue a check action on PDJTaskService and return before
 * anything is shown. All work happens on the calling thread, so every path returns false to mark
 * the job finished.
 */
package com.evnelix.plugdj.service

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication

class PDJOnboardingJobService : JobService() {

    /**
     * Returning true asks JobScheduler to reschedule the job if the system stops it while it is
     * running.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onStartJob(params: JobParameters): Boolean {
        if (pushNotificationsEnabled) {
            // Precondition: the extras must hold an Int under "type"; a missing or non-Int value
            // makes this cast throw.
            val type = params.extras.get("type") as Int

            val builder: NotificationCompat.Builder = OnboardingNotifications.createOnboardingNotification(this)

            // The key is "type" plus the number, e.g. "type3" for type 3. It is written before
            // dispatch, so it is also set for types 4 and 6 and for values outside 1–8.
            getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit()
                    .putBoolean("type" + type, true)
                    .apply()

            // One builder serves all branches: each sets its own action, and types 7 and 8 also
            // replace the category with "Push Notification".
            var event: HitBuilders.EventBuilder = HitBuilders.EventBuilder()
                    .setCategory("Push Notification (Day)")
                    .setLabel("Sent")

            when (type) {
                1 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setAction("Day 1 - Come Back").build())

                    OnboardingNotifications.buildDayOneNotification(this, builder)
                }
                2 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setAction("Day 2 - Sign Up").build())

                    OnboardingNotifications.buildDayTwoNotification(this, builder)
                }
                3 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setAction("Day 3 - Start DJ'ing").build())

                    OnboardingNotifications.buildDayThreeNotification(this, builder)
                }
                4 -> {
                    // The task service decides whether a notification is shown
                    PDJTaskService.enqueuer.enqueue(this, Intent().apply { action = "com.evnelix.plugdj.ACTION_CHECK_NUM_OF_FRIENDS" })

                    // Returning here skips the log and showNotification, so the builder created
                    // above is discarded.
                    return false
                }
                5 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setAction("Day 5/X - Chat").build())

                    OnboardingNotifications.buildDayFiveNotification(this, builder)
                }
                6 -> {
                    PDJTaskService.enqueuer.enqueue(this, Intent().apply { action = "com.evnelix.plugdj.ACTION_CHECK_NUM_OF_PLAYLISTS" })

                    return false
                }
                7 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setCategory("Push Notification").setAction("Floating Window").build())

                    OnboardingNotifications.buildBackgroundModeNotification(this, builder)
                }
                8 -> {
                    (applicationContext as PlugDJApplication).tracker.send(event.setCategory("Push Notification").setAction("Lock Screen Mode").build())

                    OnboardingNotifications.buildLockScreenNotification(this, builder)
                }
            }

            PlugDJ.logInfo("Created onboarding notification type: $type")

            // Reached for types 1–3, 5, 7, 8 and any unmatched value. An unmatched value, e.g. 9,
            // sends no analytics event and shows the builder as createOnboardingNotification left
            // it.
            OnboardingNotifications.showNotification(type, builder)
        } else {
            PlugDJ.logDebug("Push notifications are disabled!")
        }

        return false
    }

    private val isLoggedIn by lazy { getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("loggedIn", false) }

    /**
     * Read once per service instance on first use; defaults to true when the setting was never
     * stored.
     */
    private val pushNotificationsEnabled by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("PUSH_NOTIFICATIONS", true) }

}
