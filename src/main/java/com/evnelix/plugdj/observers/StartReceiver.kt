/*
 * Starts background caching and syncing for whatever broadcast arrives. On API 21 and later it
 * schedules job 234 for the cache, with a 10 s delay and any network, and periodic job 235 for
 * sync, each only if it is not already pending. It also enqueues a friend-invite sync task on
 * every call. Older devices instead start PDJCacheService when it is not running and set a
 * repeating sync alarm.
 */
package com.evnelix.plugdj.observers

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.service.PDJCacheService
import com.evnelix.plugdj.service.PDJStartCacheJob
import com.evnelix.plugdj.service.PDJSyncJobService
import com.evnelix.plugdj.service.PDJSyncService
import com.evnelix.plugdj.service.PDJTaskService
import com.evnelix.plugdj.utils.JobSchedulerUtils

/**
 * Schedules the cache and sync jobs, or on older devices starts the cache
 * service and a repeating sync alarm.
 */
class StartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        PlugDJ.logDebug("Starting sync tasks and cache from ${intent?.action} action.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val scheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Prints each pending job to standard output; this has no effect on scheduling.
            for (pendingJob in scheduler.allPendingJobs) {
                println(pendingJob.toString())
            }
            // The pending check avoids re-scheduling, because scheduling an existing job id
            // replaces that job and restarts its timing.
            if (JobSchedulerUtils.getPendingJob(scheduler, 234) == null) {
                PlugDJ.logDebug("Created job id: 234")
                scheduler.schedule(JobInfo.Builder(234, ComponentName(context, PDJStartCacheJob::class.java))
                        .setMinimumLatency(10000)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
            }
            PlugDJ.logInfo("Should run a task!")
            // Unlike the two jobs, this runs on every broadcast, so repeated broadcasts enqueue
            // repeated friend-invite syncs.
            PDJTaskService.enqueue(context, Intent().apply { action = "com.evnelix.plugdj.ACTION_SYNC_FRIEND_INVITES" })
            if (JobSchedulerUtils.getPendingJob(scheduler, 235) == null) {
                PlugDJ.logDebug("Created job id: 235")
                scheduler.schedule(JobInfo.Builder(235, ComponentName(context, PDJSyncJobService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(900000L).build())
            }
            PlugDJ.logDebug("Tasks registered!")
        } else {
            if (!PDJCacheService.isRunning) {
                context.startService(Intent(context, PDJCacheService::class.java))
            }
            val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent: PendingIntent = PendingIntent.getService(context, 235, Intent(context, PDJSyncService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            // Cancelling the alarm that matches request code 235 first lets each broadcast restart
            // the schedule: the first run comes 15 minutes from now and then repeats about every
            // 15 minutes. ELAPSED_REALTIME alarms do not wake a sleeping device.
            alarmManager.cancel(pendingIntent)
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 900000L, 900000L, pendingIntent)
        }
    }
}
