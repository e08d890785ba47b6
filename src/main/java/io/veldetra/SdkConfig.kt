/*
 * Holds the client credentials, launch time and SDK type as shared companion state, and runs the
 * start sequence once Veldetra.initialize has stored them. start clears shared state through
 * ResetState. On a first launch it then records the install date and sends firstOpen; on any other
 * launch it runs init. After either succeeds, the first ping is scheduled on a new ping thread
 * after PingRequest.interval milliseconds.
 */
package io.veldetra

import android.os.Handler
import io.veldetra.firstopen.VeldetraInitializer
import io.veldetra.firstopen.FirstOpenTracker
import io.veldetra.push.PingRequest
import io.veldetra.callback.request.os.OsType
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.reset.ResetState
import io.veldetra.reset.ThreadProvider
import protocol.ResultCallback
import io.veldetra.utils.device.DateUtils

class SdkConfig private constructor() {
    companion object {

        /**
         * Set by Veldetra.initialize before start runs, and empty until then.
         */
        var clientId: String = ""
        var clientSecret: String = ""
        var launchedAt: String = ""
        /**
         * Overwritten by Veldetra.kdsEpyt.
         */
        var sdkType: String = OsType.ANDROID.value
        @Volatile
        private var instance: SdkConfig? = null

        fun getInstance(): SdkConfig {
            if (instance == null) {
                instance = SdkConfig()
            }
            return instance as SdkConfig
        }

        /**
         * Reads the stored count and writes back one more, so each initialize call adds one.
         */
        fun incrementLaunchCount() {
            val prefs = VeldetraPreferences.getInstance()
            prefs.setLaunchCount(prefs.launchCount + 1)
        }
    }

    private fun isFirstLaunch(): Boolean {
        return VeldetraPreferences.getInstance().isFirstOpen
    }

    fun start(callback: Callback?) {
        if (Veldetra.isSdkDisabled())
            return
        // The flag is set before reset(); while it is set, Veldetra.initialize returns early.
        ResetState.resetting = true
        ResetState.reset()
        ResetState.resetting = false
        // Whether this is the first launch comes from the stored isFirstOpen flag, read after the
        // reset.
        if (isFirstLaunch()) {
            VeldetraPreferences.getInstance().setInstallDate(DateUtils.currentIsoTimestamp())
            FirstOpenTracker.sendFirstOpen(object : ResultCallback {
                override fun onResult(responseValue: Any) {
                    // Each success creates a new ping thread through ThreadProvider and delays the
                    // first ping by the interval.
                    Handler(ThreadProvider.instance.newPingThread().looper)
                        .postDelayed({ sendPing() }, PingRequest.interval.toLong())
                }

                // A failed firstOpen or init schedules no ping.
                override fun onError(responseValue: Any, e: Throwable?) {}
            }, callback)
        } else {
            VeldetraInitializer.init(
                object : ResultCallback {
                    override fun onResult(responseValue: Any) {
                        Handler(ThreadProvider.instance.newPingThread().looper)
                            .postDelayed({ sendPing() }, PingRequest.interval.toLong())
                    }

                    override fun onError(responseValue: Any, e: Throwable?) {}
                },
                callback
            )
        }
    }

    fun sendPing() {
        PingRequest.start()
    }
}
