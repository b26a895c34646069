/*
 * Shows one of three onboarding push notifications, chosen by the integer "notificationId" extra,
 * only while "PUSH_NOTIFICATIONS" in the "settings" preferences is true, which is also the
 * default. Ids 9, 10 and 11 are each checked against OnboardingNotifications' cancelled state
 * first, and a cancelled id returns without posting anything. Otherwise a "Sent" analytics event
 * is recorded, the matching builder method fills in the content, and showNotification posts it
 * under the same id.
 */
package com.evnelix.plugdj.observers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.app.NotificationCompat
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.service.OnboardingNotifications

/**
 * Receiver that shows the notification selected by the "notificationId" extra.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val preferences: SharedPreferences = context.getSharedPreferences("settings", 0)
        // The extras bundle must be present: a broadcast without one throws here, before the
        // preference is read. A missing key yields 0.
        val id: Int = intent.extras!!.getInt("notificationId")
        if (preferences.getBoolean("PUSH_NOTIFICATIONS", true)) {
            val builder: NotificationCompat.Builder = OnboardingNotifications.notifications.createOnboardingNotification(context)
            PlugDJ.logDebug("NR: Creating notification id: $id")
            // An id outside 9 to 11 matches no branch, so the plain onboarding builder is still
            // shown under that id, with no extra content and no analytics event.
            when (id) {
                9 -> if (!OnboardingNotifications.notifications.isCancelled(context, 9)) {
                    (context.getApplicationContext() as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("Push Notification").setAction("Floating Window").setLabel("Sent").build())
                    OnboardingNotifications.notifications.buildBackgroundModeNotification(context, builder, "Push Notification")
                } else {
                    return
                }
                10 -> if (!OnboardingNotifications.notifications.isCancelled(context, 10)) {
                    (context.getApplicationContext() as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("Push Notification").setAction("Lock Screen Mode").setLabel("Sent").build())
                    OnboardingNotifications.notifications.buildLockScreenNotification(context, builder, "Push Notification")
                } else {
                    return
                }
                11 -> if (!OnboardingNotifications.notifications.isCancelled(context, 11)) {
                    (context.getApplicationContext() as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("Push Notification").setAction("Extensions").setLabel("Sent").build())
                    OnboardingNotifications.notifications.buildExtensionsNotification(context, builder, "Push Notification")
                } else {
                    return
                }
            }
            OnboardingNotifications.notifications.showNotification(id, builder)
        }
    }
}
