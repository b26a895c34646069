/*
 * Builds and schedules the app's onboarding notifications. A caller gets a base builder from
 * createOnboardingNotification, passes it to one of the build methods, and then posts it with
 * showNotification. Each build method sets the title, the text and a tap PendingIntent whose
 * extras carry tracking values, and several of them pick CommunityActivity over DashboardActivity
 * when the "appInfo" preferences hold a "lastRoom". scheduleJob, cancelJob and isCancelled share a
 * per-type flag in the "onboarding" preferences: once cancelJob sets a type's flag, every later
 * scheduleJob for that type returns without scheduling.
 */
package com.evnelix.plugdj.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationCompat.Builder
import android.support.v4.content.ContextCompat
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.CommunityActivity
import com.evnelix.plugdj.ui.DashboardActivity
import com.evnelix.plugdj.ui.InitActivity
import com.evnelix.plugdj.ui.MyPlaylistsActivity
import com.evnelix.plugdj.utils.JobSchedulerUtils
import com.evnelix.plugdj.utils.Utils

/**
 * The constructor is private, so nothing creates an instance; callers use only the companion
 * members.
 */
class OnboardingNotifications private constructor() {

    companion object notifications {

        /**
         * Every build method passes "Click" as the label. The returned bundle is then extended
         * with screen-specific keys before it goes into the PendingIntent.
         */
        fun createTrackingBundle(category: String, action: String, label: String): Bundle {
            val bundle = Bundle()
            bundle.putString("category", category)
            bundle.putString("action", action)
            bundle.putString("label", label)
            return bundle
        }

        /**
         * Returns the builder unbuilt so that a build method can add title, text and intent.
         * Auto-cancel removes the notification once it is tapped, and "onboarding" is the channel
         * id.
         */
        fun createOnboardingNotification(context: Context): NotificationCompat.Builder {
            return NotificationCompat.Builder(context, "onboarding")
                    .setSmallIcon(R.drawable.icon_notification)
                    .setColor(ContextCompat.getColor(context, R.color.plug_blue))
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle())
        }

        /**
         * Always opens DashboardActivity and passes -1 as the last argument, which is the value
         * used whenever no stored room exists.
         */
        fun buildDayOneNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_ONE_TITLE)
                    .setContentText(other.PUSH_NOTIFICATIONS_DAY_ONE_TEXT)
                    .setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, createTrackingBundle("Push Notification (Day)", "Day 1 - Come Back", "Click"), -1))
        }

        fun buildDayTwoNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_TWO_TITLE)
                    .setContentText(other.PUSH_NOTIFICATIONS_DAY_TWO_TEXT)
                    .setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, createTrackingBundle("Push Notification (Day)", "Day 2 - Sign Up", "Click"), -1))
        }

        /**
         * With no stored room, the intent targets DashboardActivity with a null bundle, so no
         * tracking extras are sent. With a stored room such as "abc", it targets CommunityActivity
         * with room "abc" and tabType 0, and combines the new-task, clear-top and clear-task
         * flags.
         */
        fun buildDayThreeNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            var clazz: Class<*> = DashboardActivity::class.java
            var bundle: Bundle? = null
            var number = -1
            val room = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("lastRoom", null)
            if (room != null) {
                bundle = createTrackingBundle("Push Notification (Day)", "Day 3 - Start DJ'ing", "Click")
                bundle.putString("room", room)
                bundle.putInt("tabType", 0)
                clazz = CommunityActivity::class.java
                number = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_THREE_TITLE).setContentText(other.PUSH_NOTIFICATIONS_DAY_THREE_TEXT).setContentIntent(InitActivity.createPendingIntent(context, clazz, bundle, number))
        }

        /**
         * Follows the day-three pattern, but with tabType 1, an extra "tab" of 1 and its own
         * tracking action.
         */
        fun buildDayFourNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            var clazz: Class<*> = DashboardActivity::class.java
            var bundle: Bundle? = null
            var number = -1
            val preferences = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val room = preferences.getString("lastRoom", null)
            if (room != null) {
                bundle = createTrackingBundle("Push Notification (Day)", "Day 4/X - Make Friends!", "Click")
                bundle.putString("room", room)
                bundle.putInt("tabType", 1)
                bundle.putInt("tab", 1)
                clazz = CommunityActivity::class.java
                number = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_FOUR_TITLE).setContentText(other.PUSH_NOTIFICATIONS_DAY_FOUR_TEXT).setContentIntent(InitActivity.createPendingIntent(context, clazz, bundle, number))
        }

        /**
         * Always opens DashboardActivity with tracking extras, like day one.
         */
        fun buildDayFiveNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_FIVE_TITLE)
                    .setContentText(other.PUSH_NOTIFICATIONS_DAY_FIVE_TEXT)
                    .setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, createTrackingBundle("Push Notification (Day)", "Day 5/X - Chat", "Click"), -1))
        }

        /**
         * This is the only onboarding notification that opens MyPlaylistsActivity.
         */
        fun buildDaySixNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_DAY_SIX_TITLE)
                    .setContentText(other.PUSH_NOTIFICATIONS_DAY_SIX_TEXT)
                    .setContentIntent(InitActivity.createPendingIntent(context, MyPlaylistsActivity::class.java, createTrackingBundle("Push Notification (Day)", "Day 1/X -  Create Your First Playlist", "Click"), -1))
        }

        /**
         * The title and text are fixed literals rather than translation fields. The
         * showFloatingWindowHelp extra is set to true for DashboardActivity.
         */
        fun buildBackgroundModeNotification(context: Context, builder: Builder, trackingCategory: String = "Push Notification (Day)"): Builder {
            PlugDJApplication.getTranslation()
            val bundle = createTrackingBundle(trackingCategory, "Floating Window", "Click")
            bundle.putBoolean("showFloatingWindowHelp", true)
            return builder.setContentTitle("Start Using Background Mode")
                    .setContentText("Keep plug.dj running while using your other apps!")
                    .setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, bundle, -1))
        }

        /**
         * Unlike the background and lock-screen methods, this one has no default tracking
         * category, so callers must supply one. It adds openExtensions=true.
         */
        fun buildExtensionsNotification(context: Context, builder: Builder, trackingCategory: String): Builder {
            PlugDJApplication.getTranslation()
            val bundle = createTrackingBundle(trackingCategory, "Extensions", "Click")
            bundle.putBoolean("openExtensions", true)
            return builder.setContentTitle("Extensions!")
                    .setContentText("Bored? Get an extension to improve your plug.dj experience!")
                    .setContentIntent(InitActivity.createPendingIntent(context, DashboardActivity::class.java, bundle, -1))
        }

        /**
         * The tracking bundle is created before the room check, so tracking keys and
         * lockScreenHelp=1 go out on both paths. "room" and the three task flags are added only
         * when a last room is stored.
         */
        fun buildLockScreenNotification(context: Context, builder: Builder, trackingCategory: String = "Push Notification (Day)"): Builder {
            PlugDJApplication.getTranslation()
            val bundle = createTrackingBundle(trackingCategory, "Lock Screen Mode", "Click")
            var number = -1
            var clazz: Class<*> = DashboardActivity::class.java
            val preferences = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val room = preferences.getString("lastRoom", null)
            if (room != null) {
                bundle.putString("room", room)
                number = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                clazz = CommunityActivity::class.java
            }
            bundle.putInt("lockScreenHelp", 1)
            return builder.setContentTitle("Start Using Lock Screen Mode")
                    .setContentText("Lock your screen and keep listening to the music on plug.dj!")
                    .setContentIntent(InitActivity.createPendingIntent(context, clazz, bundle, number))
        }

        /**
         * This uses the category "Push Notification" without "(Day)". openDesc=1 is sent only on
         * the room path, because the no-room path passes a null bundle.
         */
        fun buildFavoriteCommunityNotification(context: Context, builder: Builder): Builder {
            val other = PlugDJApplication.getTranslation().other
            var clazz: Class<*> = DashboardActivity::class.java
            var bundle: Bundle? = null
            var number = -1
            val preferences = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val room = preferences.getString("lastRoom", null)
            if (room != null) {
                bundle = createTrackingBundle("Push Notification", "Favorite a Community", "Click")
                bundle.putString("room", room)
                bundle.putInt("openDesc", 1)
                clazz = CommunityActivity::class.java
                number = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            return builder.setContentTitle(other.PUSH_NOTIFICATIONS_FAVORITE_COMMUNITY_TITLE).setContentText(other.PUSH_NOTIFICATIONS_FAVORITE_COMMUNITY_TEXT).setContentIntent(InitActivity.createPendingIntent(context, clazz, bundle, number))
        }

        /**
         * The notification is posted under the tag "onboarding" with the given id. Posting again
         * with the same tag and id replaces the earlier notification.
         */
        fun showNotification(id: Int, notificationBuilder: Builder) {
            PlugDJApplication.getNotificationManager().notify("onboarding", id, notificationBuilder.build())
        }

        /** Schedules the onboarding job unless a notification of this type was already cancelled. */
        @JvmStatic
        fun scheduleJob(context: Context, jobId: Int, delay: Long, type: Int) {
            // JobScheduler needs API 21. On older devices this returns before the cancellation
            // check or any logging.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return

            if (isCancelled(context, type)) {
                PlugDJ.logInfo("No need to schedule this!")
                return
            }

            // setMinimumLatency takes milliseconds, and the delay is raised to at least 1. For
            // example, a delay of 0 or -500 becomes 1, while 90000 stays 90000 and is logged as 90
            // seconds.
            val finalDelay = if (delay < 1L) 1L else delay

            PlugDJ.logInfo("Onboarding: Scheduled jobId: $jobId type: $type. Time left: ${Utils.formatTime((finalDelay / 1000).toInt())}")
            val scheduler: JobScheduler = PlugDJApplication.getJobScheduler()
            // If a job with this id is still pending, the call ends here. The earlier job keeps
            // its original delay and type rather than being replaced.
            val job = JobSchedulerUtils.getPendingJob(scheduler, jobId)
            if (job != null) {
                PlugDJ.logInfo("Onboarding: Notification job $jobId is already scheduled!")
                return
            }

            // The type goes into the job's persistable extras so that PDJOnboardingJobService
            // receives it when the job runs.
            val bundle = PersistableBundle()
            bundle.putInt("type", type)
            PlugDJApplication.getJobScheduler().schedule(JobInfo.Builder(jobId, ComponentName(context, PDJOnboardingJobService::class.java))
                    .setMinimumLatency(finalDelay)
                    .setExtras(bundle)
                    .build())
        }

        /** Marks the type as cancelled and removes its pending job, if any. */
        @JvmStatic
        fun cancelJob(context: Context, jobId: Int, type: Int) {
            // The cancellation flag is written before the SDK check, so it is stored on every API
            // level.
            PlugDJ.logDebug("Cancelled jobId: $jobId type: $type")
            val sp = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
            // Nothing in this class clears the flag, so once a type is marked cancelled,
            // scheduleJob keeps refusing it.
            sp.edit().putBoolean("type$type", true).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // scheduler.cancel is called only when the scheduler is non-null and reports a
                // pending job with this id.
                PlugDJApplication.getJobScheduler()?.let { JobSchedulerUtils.getPendingJob(it, jobId) }?.let {
                    PlugDJApplication.getJobScheduler()?.cancel(jobId)
                }
            }
        }

        @JvmStatic
        fun isCancelled(context: Context, type: Int): Boolean {
            // The key is "type" followed by the number, for example "type3" for type 3. A type
            // that was never cancelled reads the default of false.
            return context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("type$type", false)
        }
    }
}
