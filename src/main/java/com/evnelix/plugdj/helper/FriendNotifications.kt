/*
 * Posts friend-request notifications under tag "friendInvites" and id 53. Because both methods use
 * that same tag and id, a single-invite notification and a pending-count notification replace each
 * other rather than stacking. A tap on either opens FriendsActivity through InitActivity, carrying
 * a click-tracking bundle. Only the single-invite version has accept and ignore buttons, and their
 * broadcasts carry the invite id. Dismissing either notification sends a broadcast.
 */
package com.evnelix.plugdj.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJUserInvite
import com.evnelix.plugdj.api.translation.PDJOtherSection
import com.evnelix.plugdj.service.OnboardingNotifications
import com.evnelix.plugdj.ui.FriendsActivity
import com.evnelix.plugdj.ui.InitActivity

object FriendNotifications {

/**
 * Shared tap target for both notifications: the extras hold the tracking fields plus "v" set to 2,
 * and -1 is passed straight through to InitActivity.createPendingIntent.
 */
private fun buildFriendsPendingIntent(context: Context): PendingIntent {
    val extras: Bundle = OnboardingNotifications.notifications.createTrackingBundle("Push Notification", "Friend Request Pending", "Click")
    extras.putInt("v", 2)
    return InitActivity.createPendingIntent(context, FriendsActivity::class.java, extras, -1)
}

fun showFriendRequest(instance: PlugDJInstance, userInvitation: PDJUserInvite) {
    val addFriendIntent = Intent("com.evnelix.plugdj.ACTION_ADD_FRIEND")
    val ignoreFriendIntent = Intent("com.evnelix.plugdj.ACTION_IGNORE_FRIEND_REQUEST")
    val cancelIntent = Intent("com.evnelix.plugdj.ACTION_CANCELED_NOTIFICATION")
    PlugDJ.logDebug("created notification for " + userInvitation.id)
    // Only the accept and ignore intents receive the invite id; the cancel intent is sent without
    // one.
    val intents = arrayOf(addFriendIntent, ignoreFriendIntent)
    var i = 0
    while (i < intents.size) {
        val intent: Intent = intents[i]
        intent.putExtra("id", userInvitation.id)
        val context: Context = instance.context
        // setPackage restricts these implicit action broadcasts to receivers inside this app.
        intent.setPackage(context.getPackageName())
        i++
    }
    PlugDJ.logDebug("id " + addFriendIntent.getIntExtra("id", -1))
    val context: Context = instance.context
    cancelIntent.setPackage(context.getPackageName())
    val other: PDJOtherSection = PlugDJApplication.getTranslation().other
    // The translated text has %username% replaced by the invite's username, or by "UNKNOWN" when
    // it is null. Auto-cancel removes the notification once it is tapped.
    PlugDJApplication.getNotificationManager().notify("friendInvites", 53, NotificationCompat.Builder(instance.context, "friends").setContentText(other.FRIEND_REQUEST_NOTIFICATION_TEXT.replace("%username%", userInvitation.username ?: "UNKNOWN")).setContentTitle(other.FRIEND_REQUEST_NOTIFICATION_TITLE).setColor(ContextCompat.getColor(instance.context, R.color.plug_blue)).setSmallIcon(R.drawable.icon_addfriend).setAutoCancel(true).setContentIntent(buildFriendsPendingIntent(instance.context)).setDeleteIntent(PendingIntent.getBroadcast(instance.context, 5, cancelIntent, 134217728)).addAction(R.drawable.icon_add2, other.FRIEND_REQUEST_NOTIFICATION_ACCEPT, PendingIntent.getBroadcast(instance.context, 3, addFriendIntent, 134217728)).addAction(R.drawable.icon_clear2, other.FRIEND_REQUEST_NOTIFICATION_IGNORE, PendingIntent.getBroadcast(instance.context, 4, ignoreFriendIntent, 134217728)).build())
}

/**
 * Summary form for several invites: %numOfNewInvitations% becomes count, so a count of 3 reads
 * "3". It has no action buttons. Its delete intent uses the ignore-friend-request action with no
 * "id" extra, under request code 5, the same code that showFriendRequest uses for its cancel
 * action.
 */
fun showPendingFriendRequests(instance: PlugDJInstance, count: Int) {
    val other: PDJOtherSection = PlugDJApplication.getTranslation().other
    val cancelIntent = Intent("com.evnelix.plugdj.ACTION_IGNORE_FRIEND_REQUEST")
    val context: Context = instance.context
    cancelIntent.setPackage(context.getPackageName())
    PlugDJApplication.getNotificationManager().notify("friendInvites", 53, NotificationCompat.Builder(instance.context, "friends").setContentText(other.FRIEND_REQUESTS_NOTIFICATION_TEXT.replace("%numOfNewInvitations%", count.toString())).setContentTitle(other.FRIEND_REQUESTS_NOTIFICATION_TITLE).setColor(ContextCompat.getColor(instance.context, R.color.plug_blue)).setSmallIcon(R.drawable.icon_addfriend).setAutoCancel(true).setDeleteIntent(PendingIntent.getBroadcast(instance.context, 5, cancelIntent, 134217728)).setContentIntent(buildFriendsPendingIntent(instance.context)).build())
}
}
