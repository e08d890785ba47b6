/*
 * Rebuilds a server session after error responses, by resending first-open if preferences show it
 * was never called, or by rerunning initialization otherwise. Immediate recovery pauses pings and
 * resumes them on success. Delayed retries run on the main looper, then start a ping once the
 * request succeeds.
 */
package io.veldetra.reset.errors

import android.os.Handler
import android.os.Looper
import io.veldetra.Veldetra
import io.veldetra.push.PingRequest
import io.veldetra.firstopen.FirstOpenTracker
import io.veldetra.firstopen.VeldetraInitializer
import io.veldetra.callback.listener.VeldetraPreferences
import protocol.ResultCallback

internal object SessionRecovery {

    private val TAG = SessionRecovery::class.java.name

    private fun postSessionRetry() {
        // Runs on the main thread after 10000 ms, that is, 10 seconds.
        Handler(Looper.getMainLooper()).postDelayed({
            VeldetraInitializer.init(object : ResultCallback {
                override fun onResult(responseValue: Any) {
                    // sendPing runs on a new thread, not on the callback's thread.
                    Thread { Veldetra.perform().sendPing() }.start()
                }
                // Failures are dropped, so this path schedules no further retry.
                override fun onError(responseValue: Any, e: Throwable?) {
                }
            },VeldetraInitializer.callback)
        }, 10000)
    }

    private fun postNoSessionRetry() {
        Handler(Looper.getMainLooper()).postDelayed({
            FirstOpenTracker.sendFirstOpen(object : ResultCallback {
                override fun onResult(responseValue: Any) {
                    Thread { Veldetra.perform().sendPing() }.start()
                }

                override fun onError(responseValue: Any, e: Throwable?) {
                }
            }, FirstOpenTracker.callback)
        }, 10000)
    }

    // Recovers right away when pings are stopped, otherwise retries after a delay
    fun scheduleRecovery() {
        // While pings run, recovery starts at once; otherwise a delayed retry chooses first-open
        // or init from the preference flag.
        if (PingRequest.isStarted) {
            requestRecovery()
        } else if (!VeldetraPreferences.getInstance().isFirstOpenCalled) {
            postNoSessionRetry()
        } else {
            postSessionRetry()
        }
    }

    fun requestRecovery() {
        // On error the flag stays true, so pings resume only after a later successful recovery.
        PingRequest.paused = true
        if (!VeldetraPreferences.getInstance().isFirstOpenCalled) {
            FirstOpenTracker.sendFirstOpen(object : ResultCallback {
                override fun onResult(responseValue: Any) {
                    PingRequest.paused = false
                }
                override fun onError(responseValue: Any, throwable: Throwable?) {
                    PingRequest.paused = true
                }
            }, null)
        } else {
            VeldetraInitializer.init(object : ResultCallback {
                override fun onResult(responseValue: Any) {
                    PingRequest.paused = false
                }
                override fun onError(responseValue: Any, throwable: Throwable?) {
                    PingRequest.paused = true
                }
            }, null)
        }
    }
}
