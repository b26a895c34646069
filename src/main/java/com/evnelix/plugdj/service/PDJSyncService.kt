/*
 * Keeps the CPU awake while friend-invite syncing is queued. onCreate acquires a partial wake lock
 * and enqueues the sync action on PDJTaskService. The lock is held until onDestroy releases it.
 * START_STICKY asks the system to recreate the service if it is killed.
 */
package com.evnelix.plugdj.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class PDJSyncService : Service() {

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PDJSyncWakeLock")

        // Acquired with no timeout, so only onDestroy ends it.
        wakeLock!!.acquire()

        PDJTaskService.enqueuer.enqueue(this, Intent().apply { action = "com.evnelix.plugdj.ACTION_SYNC_FRIEND_INVITES" })
    }

    override fun onDestroy() {
        if (wakeLock != null) {
            wakeLock!!.release()
            wakeLock = null
        }

        super.onDestroy()
    }

    private var wakeLock: PowerManager.WakeLock? = null

    private val powerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }

}
