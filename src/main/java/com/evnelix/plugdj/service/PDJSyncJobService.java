/*
 * Handles the scheduled job by queuing intents for PDJTaskService. Every run queues a
 * friend-invite sync. It also queues a favorites check when onboarding notification 7 is still
 * live, a day has passed since first launch, and stored spentTime is at least 20.
 */
package com.evnelix.plugdj.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.evnelix.plugdj.PlugDJ;

public final class PDJSyncJobService extends JobService {
    @Override

    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onStartJob(JobParameters params) {
        PlugDJ.logInfo("Starting sync tasks...");
        PDJTaskService.enqueuer.enqueue(this, new Intent().setAction("com.evnelix.plugdj.ACTION_SYNC_FRIEND_INVITES"));
        if (!OnboardingNotifications.notifications.isCancelled(this, 7)) {
            // one day after the first launch
            long whenIncompleteSurveyDialogAppears = getSharedPreferences("onboarding", 0).getLong("firstLaunchTime", System.currentTimeMillis()) + 86400000;
            int secondsIntoSession = getSharedPreferences("feedback", 0).getInt("spentTime", 0);
            if (System.currentTimeMillis() >= whenIncompleteSurveyDialogAppears && secondsIntoSession >= 20) {
                PDJTaskService.enqueuer.enqueue(this, new Intent().setAction("com.evnelix.plugdj.ACTION_CHECK_FAVORITES"));
            }
        }
        return false;
    }
}
