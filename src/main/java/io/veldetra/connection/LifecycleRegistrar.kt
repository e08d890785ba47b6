/*
 * Keeps ping and socket state in step with whether the app is in the foreground. It installs
 * LifecycleTracker with a listener whose callbacks do nothing, then watches the tracker's shared
 * foregroundLiveData. Coming to the foreground unpauses PingRequest and reconnects a disconnected
 * socket. Going to the background pauses it and closes a connected socket. Socket calls happen
 * only once ResponseHandler is initialized and ApiRequester is in socket mode.
 */
package io.veldetra.connection

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import io.veldetra.push.PingRequest
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.utils.log.VeldetraLog
import protocol.ApiRequester
import sdk.socket.SocketClient

internal class LifecycleRegistrar private constructor(context: Application) {
    init {
        // The tracker stores this listener and replaces any earlier one, so with these empty
        // callbacks only the LiveData path below has any effect.
        LifecycleTracker.install(context, object : ConnectionListener {
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onError() {}
        })
        val lifecycleObserver: Observer<Boolean> = object : Observer<Boolean> {
            override fun onChanged(foreground: Boolean) {
                // Acts on the LiveData's current value rather than the argument.
                LifecycleTracker.foregroundLiveData.value?.let {
                    if (it) {
                        VeldetraLog.verbose(TAG, "Application is in foreground.")
                        // Pings resume even when the socket conditions below fail, for example in
                        // non-socket mode.
                        PingRequest.paused = false
                        if (
                            ResponseHandler.isInitialized()
                            && ApiRequester.isSocketMode()
                            && SocketClient.isDisconnected
                        ) {
                            SocketClient.reconnect()
                        }
                    } else {
                        VeldetraLog.verbose(TAG, "Application is in background.")
                        PingRequest.paused = true
                        // Each check guards a different case: before ResponseHandler is ready, or
                        // outside socket mode, the background step only pauses pings.
                        if (
                            ResponseHandler.isInitialized()
                            && ApiRequester.isSocketMode()
                            && SocketClient.isConnected
                        ) {
                            SocketClient.close()
                        }
                    }
                }
            }
        }

        // observeForever must be called on the main thread
        Handler(Looper.getMainLooper()).post {
            LifecycleTracker.foregroundLiveData.observeForever(lifecycleObserver)
        }
    }

    companion object {
        internal val TAG: String = LifecycleRegistrar::class.java.name
        @Volatile
        private var instance: LifecycleRegistrar? = null

        @JvmStatic
        fun initialize(context: Application): LifecycleRegistrar {
            VeldetraLog.verbose(TAG, "Lifecycle registered.")
            return instance ?: LifecycleRegistrar(context).also {
                instance = it
            }
        }
    }
}
