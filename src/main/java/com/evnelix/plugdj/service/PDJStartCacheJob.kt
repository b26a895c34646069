/*
 * Warms the app cache in a background job. It acts only if no PlugDJ instance exists, an account
 * cookie is stored and the account is logged in. It then starts PdjInitHelper and keeps the job
 * open until one of its callbacks calls jobFinished. The success callback sets cacheReady, which
 * onStopJob reads to decide whether to tear down a half-built instance and ask for a retry.
 */
package com.evnelix.plugdj.service

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Build
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.manager.RoomManager

class PDJStartCacheJob : JobService() {

    override fun onStopJob(parameters: JobParameters?): Boolean {
        // Only an early stop matters: the instance is destroyed unless its room manager is JOINED.
        if (!cacheReady) {
            PlugDJ.logDebug("PDJCacheJob has been stopped!")

            if (PlugDJ.getInstance() != null) {
                // Keep the instance alive while a room is joined
                if (PlugDJ.getInstance().roomManager.state != RoomManager.State.JOINED) {
                    PlugDJInstance.destroyInstance()
                }
            }
        }

        // A reschedule is requested only while the cache is not ready.
        return !cacheReady
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onStartJob(params: JobParameters?): Boolean {
        var toReturn = false

        val instance = PlugDJ.getInstance()
        val cookie = PlugDJInstance.getAccountValue(this, "cookie")

        if (instance == null && cookie != null) {

            if (isLoggedIn) {
                PdjInitHelper(cookie, applicationContext, {
                    PlugDJ.logInfo("Cache ready.")

                    cacheReady = true

                    jobFinished(params, false)
                }, {
                    PlugDJ.logDebug("Failed")

                    // Passing true asks the scheduler to retry the job later.
                    jobFinished(params, true)
                })

                // True tells the scheduler that work continues asynchronously, so the job stays
                // held until jobFinished.
                toReturn = true
            }
        }

        return toReturn
    }

    private var cacheReady = false

    private val isLoggedIn by lazy { getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("loggedIn", false) }

}
