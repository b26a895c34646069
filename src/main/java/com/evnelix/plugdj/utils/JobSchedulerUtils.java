package com.evnelix.plugdj.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

public class JobSchedulerUtils {

    /**
     * The pending job with this id, or null when none is scheduled.
     */
    public static JobInfo getPendingJob(JobScheduler scheduler, int jobId) {
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return job;
            }
        }
        return null;
    }
}
