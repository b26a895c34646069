/*
 * Posts the "Plug Into the Weekend" notification on channel "fridays" for any broadcast it
 * receives, ignoring the intent's contents, and then records a "Sent" analytics event. Tapping the
 * notification opens DashboardActivity through InitActivity with a click-tracking bundle.
 */
package com.evnelix.plugdj.observers

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.translation.PDJOtherSection
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.ui.DashboardActivity
import com.evnelix.plugdj.ui.InitActivity

class PlugIntoTheWeekendReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing "PUSH_NOTIFICATIONS" key counts as enabled. When the key is false, nothing is
        // posted or tracked.
        if (context.getSharedPreferences("settings", 0).getBoolean("PUSH_NOTIFICATIONS", true)) {
            val other: PDJOtherSection = PlugDJApplication.getTranslation().other
            val notification: Notification = NotificationCompat.Builder(context, "fridays").setSmallIcon(R.drawable.icon_notification).setColor(ContextCompat.getColor(context, R.color.plug_blue)).setAutoCancel(true).setStyle(NotificationCompat.BigTextStyle()).setContentText(other.PUSH_NOTIFICATIONS_PLUG_INTO_THE_WEEKEND_TEXT).setContentTitle(other.PUSH_NOTIFICATIONS_PLUG_INTO_THE_WEEKEND_TITLE).setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, OnboardingNotifications.notifications.createTrackingBundle("Push Notification", "Plug Into the Weekend", "Click"), -1)).build()
            // The fixed tag "fridays" and id 707 mean a repeated delivery replaces the earlier
            // notification instead of adding a second one.
            PlugDJApplication.getNotificationManager().notify("fridays", 707, notification)
            (context.getApplicationContext() as PlugDJApplication).tracker.send(HitBuilders.EventBuilder().setCategory("Push Notification").setAction("Plug Into the Weekend").setLabel("Sent").build())
        }
    }
}
