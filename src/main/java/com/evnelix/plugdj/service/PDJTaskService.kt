/*
 * Runs background jobs queued through JobIntentService by looking up each intent's action in a
 * table of ServiceTask handlers and starting the matching task against a PlugDJInstance. When no
 * instance exists yet but a stored cookie is present, it builds one through PdjInitHelper and
 * blocks the worker thread until that helper's success or failure callback signals through a
 * shared lock and flag. Nothing runs unless the account is marked logged in, and jobs enter only
 * through the companion's enqueue.
 */
package com.evnelix.plugdj.service

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.service.task.FavoritesTask
import com.evnelix.plugdj.service.task.FriendInvitesTask
import com.evnelix.plugdj.service.task.FriendRequestActionTask
import com.evnelix.plugdj.service.task.FriendsReminderTask
import com.evnelix.plugdj.service.task.PlaylistReminderTask

/**
 * Helper for handling specified tasks in a background thread.
 */
class PDJTaskService : JobIntentService() {

    private val cookie: String? by lazy {
        PlugDJInstance.getAccountValue(this, "cookie")
    }
    private val isLoggedIn: Boolean by lazy {
        getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("loggedIn", false)
    }

    private val lock = java.lang.Object()
    private var initDone = false
    
    /**
     * FriendRequestActionTask is shared as an object by three actions, while the other tasks are
     * instances created with this service; unmapped actions are logged and skipped by
     * dispatchTask.
     */
    private val taskHandlers = linkedMapOf<String, ServiceTask?>(
        Pair("com.evnelix.plugdj.ACTION_SYNC_FRIEND_INVITES", FriendInvitesTask),
        Pair("com.evnelix.plugdj.ACTION_CANCELED_NOTIFICATION", FriendRequestActionTask),
        Pair("com.evnelix.plugdj.ACTION_IGNORE_FRIEND_REQUEST", FriendRequestActionTask),
        Pair("com.evnelix.plugdj.ACTION_ADD_FRIEND", FriendRequestActionTask),
        Pair("com.evnelix.plugdj.ACTION_CHECK_NUM_OF_FRIENDS", FriendsReminderTask()),
        Pair("com.evnelix.plugdj.ACTION_CHECK_NUM_OF_PLAYLISTS", PlaylistReminderTask()),
        Pair("com.evnelix.plugdj.ACTION_CHECK_FAVORITES", FavoritesTask())
    )

    override fun onHandleWork(intent: Intent) {
        PlugDJ.logInfo("Running task: ${intent.action}")
        val sy = PlugDJ.getInstance()
        // Both branches require the loggedIn preference; an existing instance is used directly
        // without re-initialising.
        if (sy != null && isLoggedIn) {
            dispatchTask(sy as PlugDJInstance, intent)
        } else if (cookie != null && isLoggedIn) {
            PdjInitHelper(cookie!!, this,
                onSuccess = {
                    dispatchTask(it as PlugDJInstance, intent)
                    notifyWaiter()
                },
                onFailure = {
                    PlugDJ.logInfo("PDJInitTaskFailed!")
                    notifyWaiter()
                }
            )
            // Blocking here keeps the job from finishing before the asynchronous init calls back;
            // on failure no task is dispatched.
            waitForInit()
        }
        PlugDJ.logInfo("${intent.action} task has been completed!")
    }

    private fun dispatchTask(sy: PlugDJInstance, intent: Intent) {
        val task = taskHandlers[intent.action]
        if (task != null) {
            try {
                task.start(sy, intent)
            } catch (e: Exception) {
                PlugDJ.logError("Task ${intent.action} failed!", e)
            }
        } else {
            PlugDJ.logInfo("Couldn't run task for ${intent.action}. Task not found!")
        }
    }

    private fun notifyWaiter() {
        synchronized(lock) {
            initDone = true
            lock.notify()
        }
    }

    private fun waitForInit() {
        synchronized(lock) {
            // If the callback already set initDone before this thread took the lock, the wait is
            // skipped; otherwise it waits at most 60000 ms.
            if (!initDone) lock.wait(1 * 60 * 1000)
            // Resetting the flag makes a later job on this service wait again.
            initDone = false
        }
    }

    companion object enqueuer {
        fun enqueue(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, PDJTaskService::class.java, 231, intent)
        }
    }

}
