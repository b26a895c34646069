package com.evnelix.plugdj.android.extension.api.impl

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import com.evnelix.plugdj.api.PDJExtension
import com.evnelix.plugdj.api.PDJRoomState
import com.evnelix.plugdj.api.PDJUser
import com.evnelix.plugdj.api.PlugAPI
import com.evnelix.plugdj.api.activity.PDJActivityInfo
import com.evnelix.plugdj.api.fragment.PDJFragmentInfo
import java.util.concurrent.Future

/**
 * Wraps a [PlugAPI] for an extension and rejects every call once that extension is disabled.
 */
class ExtensionPlugAPI(private val extension: PDJExtension, private val api: PlugAPI) : PlugAPI {

    /**
     * Runs the given [Runnable]
     * @param runnable The [Runnable] to be run
     */
    override fun run(runnable: Runnable?) {
        // The enabled state is checked on every call, so disabling the extension takes effect for
        // later calls without replacing this wrapper.
        ensureEnabled()
        api.run(runnable)
    }

    /**
     * Runs the given [Runnable] asynchronously
     * @param runnable The [Runnable] to be run
     */
    override fun runAsync(runnable: Runnable?) {
        // The check runs only when the call is made. A runnable already handed over is not checked
        // again when it executes.
        ensureEnabled()
        api.runAsync(runnable)
    }

    /**
     * Sends the given message to the chat
     * @param message The message to be sent
     */
    override fun sendChat(message: String?) {
        ensureEnabled()
        api.sendChat(message)
    }

    /**
     * Logs the given message to the chat
     * @param message The message to log
     */
    override fun chatLog(message: String?) {
        ensureEnabled()
        api.chatLog(message)
    }

    /**
     * Fetches a [PDJUser] with the given user ID
     * @param userId The user's ID
     * @return The [PDJUser] that was found, or null
     */
    override fun getUser(userId: Int): PDJUser? {
        ensureEnabled()
        return api.getUser(userId)
    }

    /**
     * Fetches a [PDJUser] with the given username
     * @param username The user's username
     * @return The [PDJUser] that was found, or null
     */
    override fun getUser(username: String?): PDJUser? {
        ensureEnabled()
        return api.getUser(username)
    }

    /**
     * Loads a [PDJUser] with the given user ID
     * @param userId The user id of the [PDJUser] to load
     * @return A [Future] which gives access to the [PDJUser] once it was loaded
     */
    override fun loadUser(userId: Int): Future<PDJUser?> {
        ensureEnabled()
        return api.loadUser(userId)
    }

    /**
     * @return The current [Activity]
     */
    override fun getCurrentActivity(): Activity {
        ensureEnabled()
        return api.currentActivity
    }

    /**
     * @return The current [PDJRoomState], or null
     */
    override fun getCurrentRoomState(): PDJRoomState? {
        ensureEnabled()
        return api.currentRoomState
    }

    /**
     * Registers an [PlugAPI.EventListener] for a given [PlugAPI.Event]
     * @param extension The Extension which should own this event listener
     * @param event The event this listener is listening for
     * @param eventListener The listener to be called
     */
    override fun addEventListener(extension: PDJExtension, event: PlugAPI.Event, eventListener: PlugAPI.EventListener<*>) {
        // The check uses the extension this wrapper was built for, not the extension parameter
        // that shadows it.
        ensureEnabled()
        api.addEventListener(extension, event, eventListener)
    }

    /**
     * Same guard as the other calls: nothing is forwarded once the extension is disabled.
     */
    override fun startActivity(fragmentClass: Class<out Fragment>?) {
        ensureEnabled()
        api.startActivity(fragmentClass)
    }

    /**
     * Sets the app setting with the given key to the given value
     *
     * @param key The preference to set
     * @param value The value to set the preference to
     */
    override fun setAppSetting(key: String, value: Boolean) {
        ensureEnabled()
        api.setAppSetting(key, value)
    }

    /**
     * Returns the value of the app setting with the given key
     *
     * @param key The preference to get
     * @return The value of the given setting
     */
    override fun getAppSetting(key: String): Boolean {
        ensureEnabled()
        return api.getAppSetting(key)
    }

    /**
     * Even the application context is refused after disabling, so no call on this wrapper bypasses
     * the guard.
     */
    override fun getApplicationContext(): Context {
        ensureEnabled()
        return api.applicationContext
    }

    override fun getFragmentInfo(fragmentType: PlugAPI.PDJFragmentType): PDJFragmentInfo {
        ensureEnabled()
        return api.getFragmentInfo(fragmentType)
    }

    override fun getActivityInfo(activityType: PlugAPI.PDJActivityType): PDJActivityInfo {
        ensureEnabled()
        return api.getActivityInfo(activityType)
    }

    /**
     * Reads isEnabled on each call rather than caching it. Throws IllegalStateException before
     * anything reaches the wrapped API.
     */
    private fun ensureEnabled() {
        if(!extension.isEnabled) {
            throw IllegalStateException("This extension has been disabled!")
        }
    }
}
