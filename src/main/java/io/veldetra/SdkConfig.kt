package io.veldetra

import android.os.Handler
import io.veldetra.firstopen.VeldetraInitializer
import io.veldetra.firstopen.FirstOpenTracker
import io.veldetra.push.PingRequest
import io.veldetra.data.request.platform.PlatformType
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.reset.ResetState
import io.veldetra.reset.ThreadProvider
import protocol.ResultCallback
import io.veldetra.utils.device.DateUtils

class SdkConfig private constructor() {
    companion object {

        var clientId: String = ""
        var clientSecret: String = ""
        var baseUrl: String = ""
        /**
         * Overwritten by Veldetra.kdsEpyt.
         */
        var sdkType: String = PlatformType.ANDROID.value
        @Volatile
        private var instance: SdkConfig? = null

        fun getInstance(): SdkConfig {
            if (instance == null) {
                instance = SdkConfig()
            }
            return instance as SdkConfig
        }

        fun incrementLaunchCount() {
            val prefs = VeldetraPreferences.instance
            // Adds one per call; a first initialize takes the count from its prior value to one
            // more.
            prefs.launchCount += 1
        }
    }

    private fun isSessionValid(): Boolean {
        // isFirstOpen true sends start down the first-open path, otherwise down init.
        return VeldetraPreferences.instance.isFirstOpen
    }

    fun start(callback: Callback?) {
        // When disabled, no reset happens and the callback is never called.
        if (Veldetra.isSdkDisabled())
            return
        // The flag is set before reset(); while it is set, Veldetra.initialize returns early.
        ResetState.resetting = true
        ResetState.reset()
        if (isSessionValid()) {
            // The install date is recorded just before first-open is sent.
            VeldetraPreferences.instance.installDate = DateUtils.instance.currentIsoTimestamp()
            FirstOpenTracker.sendFirstOpen(object : ResultCallback<Any> {
                override fun onResult(responseValue: Any) {
                    // Ping starts PingRequest.interval after success on the handler thread;
                    // onError is empty, so a failure never starts ping.
                    Handler(ThreadProvider.handlerThread().looper)
                        .postDelayed({ sendPing() }, PingRequest.interval)
                }

                override fun onError(responseValue: Any, e: Throwable?) {}
            }, callback)
        } else {
            VeldetraInitializer.instance.init(
                object : ResultCallback<Any> {
                    override fun onResult(responseValue: Any) {
                        Handler(ThreadProvider.handlerThread().looper)
                            .postDelayed({ sendPing() }, PingRequest.interval)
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
