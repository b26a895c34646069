/*
 * Builds a logged-in PlugDJ instance from a cookie in two asynchronous stages and reports the
 * outcome through the onSuccess and onFailure lambdas. Construction immediately requests a
 * session; onInitData then creates or reuses the instance, stores the token and activity time, and
 * starts manager initialization with this object as listener. onDone refreshes friend requests and
 * hands the instance to onSuccess, while session and init errors reach onFailure after filtered
 * logging.
 */
package com.evnelix.plugdj.service

import android.content.Context

import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.ChatImagesListener
import com.evnelix.plugdj.manager.AssetManager2
import com.evnelix.plugdj.manager.FriendManager
import com.evnelix.plugdj.manager.InitManager
import com.evnelix.plugdj.manager.ManagerInitializer
import com.evnelix.plugdj.manager.PlaylistManager
import com.evnelix.plugdj.manager.UserManager

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

class PdjInitHelper(private val cookie: String, private val context: Context, private val onSuccess: (PlugDJ) -> Unit, private val onFailure: (Exception) -> Unit) :
    InitManager.SessionCallback,
    InitManager.InitListener {

    /**
     * Set only in onInitData, so onDone depends on that callback having run first.
     */
    private var plugdj: PlugDJ? = null

    init {
        //Fetch session token and timestamp
        InitManager.SessionHelper()
            .fetchSession(cookie, this)
    }

    override fun onCookie(cookie: String?) {
        TODO("not implemented")
    }

    @Throws(IOException::class)
    override fun onInitData(cookie: String?, sessionToken: String?, timestamp: Long) {
        plugdj = PlugDJInstance.getOrCreate(context, this.cookie)

        plugdj!!.sessionToken = sessionToken
        // Current time minus the session timestamp: with now = 1,000,000 and timestamp = 400,000
        // this stores 600,000.
        plugdj!!.lastActivityTime = System.currentTimeMillis() - timestamp

        // Only these manager classes are initialized here. Progress comes back through
        // onInitialized, and the result through onDone or onInitError.
        plugdj!!.initManager.init(
            false, this,
            arrayOf(AssetManager2::class.java,
                UserManager::class.java,
                PlaylistManager::class.java,
                FriendManager::class.java),
            ChatImagesListener()
        )
    }

    override fun onSessionError(ex: Exception) {
        logInitFailure(ex)

        onFailure(ex)
    }

    override fun onInitialized(dj: PlugDJ, sub: ManagerInitializer) {
        if (sub.isInitialized)
            PlugDJ.logInfo("Initialized: ${sub.javaClass.simpleName}")
        else
            PlugDJ.logInfo("Initializing: ${sub.javaClass.simpleName}")
    }

    override fun onInitError(ex: Exception) {
        logInitFailure(ex)

        onFailure(ex)
    }

    override fun onDone() {
        PlugDJ.logInfo("PDJInitHelper initialized!")

        //Start media manager
        plugdj!!.mediaManager.refreshFriendRequests()

        // Runs only after refreshFriendRequests returns; in PDJTaskService this dispatches the
        // task and releases the waiting thread.
        onSuccess(plugdj!!)
        PlugDJ.logInfo("invoked")
    }

    /**
     * The filter affects logging only: onFailure still receives every exception.
     */
    private fun logInitFailure(e: Exception) {
        // Common network exceptions are not logged
        if (e !is SocketTimeoutException &&
            e !is UnknownHostException &&
            e !is ConnectException &&
            e !is SSLHandshakeException)
            PlugDJ.logError("PDJInitHelper has failed to init!", e)
    }

}
