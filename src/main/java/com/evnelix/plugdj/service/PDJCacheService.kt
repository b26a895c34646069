/*
 * A sticky, bindable service that holds a partial wake lock for its lifetime and, one minute after
 * creation, builds a PdjInitHelper on the main thread if no PlugDJ instance exists and a stored
 * cookie and logged-in flag are present. A fixed-rate check stops the service whenever the
 * companion flag keepRunning is false. onDestroy clears isRunning, cancels both scheduled tasks
 * and releases the lock, which the helper's callbacks may already have released.
 */
package com.evnelix.plugdj.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PDJCacheService : Service() {

    private val powerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }
    /**
     * Set to null after release, so repeated releaseWakeLock calls from the helper callbacks and
     * onDestroy release it only once.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var pageLoader: PdjInitHelper? = null
    /**
     * Lazy, so the cookie is first read when the delayed loader runs, not in onCreate.
     */
    private val cookie by lazy { PlugDJInstance.getAccountValue(this, "cookie") }
    private val isLoggedIn by lazy { getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("loggedIn", false)}
    private lateinit var killerTask: ScheduledFuture<*>
    private var loaderTask: ScheduledFuture<*>? = null

    companion object {
        @JvmField
        var keepRunning: Boolean = false
        /**
         * Shared across instances; the delayed loader checks it so a service destroyed within the
         * first minute does not start loading.
         */
        var isRunning: Boolean = false
    }

    private val binder = LocalBinder()

    inner class LocalBinder : Binder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onTaskRemoved(intent: Intent?) {
        // Intentionally does nothing
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after killing it, which runs onCreate
        // again.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PDJCacheWakeLock")
        wakeLock!!.acquire()

        loaderTask = PlugDJ.getScheduler().schedule(Runnable {
            PlugDJ.runOnMainThread {
                PlugDJ.logDebug("Starting PDJCacheService")

                if (isRunning && PlugDJ.getInstance() == null) {
                    // Load pluging
                    if (cookie != null && isLoggedIn) {
                        pageLoader = PdjInitHelper(
                            cookie,
                            applicationContext,
                            { releaseWakeLock() },
                            { releaseWakeLock() }
                        )
                    }
                }
            }
        }, 1, TimeUnit.MINUTES)

        // Runs right away and then every minute on the main thread, calling stopSelf whenever
        // keepRunning is false.
        killerTask = PlugDJ.getScheduler().scheduleAtFixedRate(Runnable {
            PlugDJ.runOnMainThread {
                if (keepRunning) return@runOnMainThread

                PlugDJ.logDebug("PDJCacheService should be stopped!")
                this.stopSelf()
            }
        }, 0, 1, TimeUnit.MINUTES)
    }

    private fun releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock!!.release()
            wakeLock = null
        }
    }

    override fun onDestroy() {
        // Cleared before cancelling, so a loader runnable already posted to the main thread sees
        // false and skips loading.
        isRunning = false
        killerTask.cancel(true)
        loaderTask?.cancel(false)

        releaseWakeLock()
        PlugDJ.logDebug("Destroying PDJCacheService...")

        super.onDestroy()
    }

}
