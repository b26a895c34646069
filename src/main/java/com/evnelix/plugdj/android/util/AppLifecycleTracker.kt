/*
 * Follows Activity lifecycle callbacks to decide whether the app is in the foreground or the
 * background. A weak reference tracks the activity most recently created or resumed. Any activity
 * start marks the app as foreground, but only the stop of that tracked activity marks it as
 * background. Entering the background publishes an ActivityEventHandler through the PlugDJ
 * connection manager, and every state update is copied into PlugDJInstance.inForeground.
 */
package com.evnelix.plugdj.android.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.util.event.ActivityEventHandler
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

/**
 * A class to simply track an apps lifecycle
 */
open class AppLifecycleTracker(plugDJApplication: PlugDJApplication) : Application.ActivityLifecycleCallbacks {

    private val appRef:SoftReference<PlugDJApplication> = SoftReference(plugDJApplication)
    private var activityRef:WeakReference<Activity>
    private var inBackground=false

    init{
        activityRef=WeakReference(null)
    }
    /**
     * Only a change into the background publishes an event; a repeated call with the same value
     * changes nothing else but still rewrites PlugDJInstance.inForeground.
     */
    private fun updateBackgroundState(b:Boolean){
        if(b!=inBackground){
            if(b){
                notifyBackground()
                logLifecycle(null,"Now in background")
            }else{
                logLifecycle(null,"Now in foreground")
            }

        }
        inBackground=b
        PlugDJInstance.inForeground=!b
    }

    protected fun notifyBackground(){
        val pdj:PlugDJ?=PlugDJ.getInstance()

        // If no PlugDJ instance exists, going to the background publishes nothing.
        if(pdj!=null){
            val eventHandler:ActivityEventHandler = ActivityEventHandler(activityRef.get());
            pdj.getConnectionManager().publish(eventHandler)
        }

    }
    override fun onActivityPaused(activity: Activity) {
        logLifecycle(activity,"onPaused")
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef=WeakReference(activity)
        logLifecycle(activity,"onResumed")
    }

    override fun onActivityStarted(activity: Activity) {
        logLifecycle(activity,"onStarted")
        updateBackgroundState(false)

    }

    override fun onActivityDestroyed(activity: Activity) {
        logLifecycle(activity,"onDestroyed")
        // Clearing only on a match keeps another activity's destroy from dropping the tracked one.
        activityRef.get()?.let {
            if(it==activity)
                activityRef=WeakReference(null)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
        logLifecycle(activity,"onStopped")
        // Example: A resumes, then B resumes, so the reference is B. A stopping changes nothing,
        // and only B stopping marks the app as background.
        activityRef.get()?.let {
            if(it==activity){
                updateBackgroundState(true)
            }
        }

    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        logLifecycle(activity,"onCreated")
        activityRef=WeakReference(activity)
    }

    // Lifecycle logging hook; currently does nothing.
    private fun logLifecycle(activity:Activity?,message:String){
    }
}
