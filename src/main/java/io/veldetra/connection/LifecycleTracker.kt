/*
 * Counts started activities across the whole app to tell foreground from background. Registration
 * with the Application happens once, on the first install. Each start raises the count and each
 * stop lowers it. Only the 0→1 and 1→0 steps publish true or false to foregroundLiveData and call
 * the stored listener. The count, listener and LiveData live in the companion, so every caller
 * shares them.
 */
package io.veldetra.connection

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData

internal class LifecycleTracker private constructor(context: Application) :
    Application.ActivityLifecycleCallbacks {

    init {
        context.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {
        // A destroy that arrives while no activity is started, such as after the last stop,
        // reports onError and leaves the LiveData unchanged.
        if (startedCount == 0) listener?.onError()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
        // The count drops before the test: with one started activity, 1→0 signals background,
        // while with two, 2→1 does nothing.
        startedCount--
        if (startedCount == 0) {
            listener?.onDisconnected()
            // Android calls lifecycle callbacks on the main thread, which this synchronous
            // LiveData setter needs.
            foregroundLiveData.value = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // Only the step up from zero counts as coming to foreground; later starts just raise the
        // count.
        if (startedCount == 0) {
            listener?.onConnected()
            foregroundLiveData.value = true
        }
        startedCount++
    }

    companion object {
        /**
         * This has no value until the first activity starts, so readers see null before then.
         */
        val foregroundLiveData = MutableLiveData<Boolean>()
        @Volatile
        private var instance: LifecycleTracker? = null
        // Started activities that have not been stopped yet
        private var startedCount: Int = 0
        private var listener: ConnectionListener? = null

        @JvmStatic
        fun install(context: Application, listener: ConnectionListener): LifecycleTracker {
            // The listener is swapped on every call, even when the instance already exists, so
            // callbacks go to the most recent caller.
            this.listener = listener
            return instance ?: LifecycleTracker(context).also {
                instance = it
            }
        }
    }
}
