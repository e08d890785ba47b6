package io.veldetra.push

import android.os.Handler
import io.veldetra.RequestManager
import io.veldetra.RequestCache
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.reset.ThreadProvider
import io.veldetra.reset.errors.SessionRecovery
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject
import sdk.http.HttpMethod

object PingRequest {
    /**
     * While paused, the ping loop keeps running and only skips sending.
     */
    var paused = false
    var interval: Int = 5000
    private var enabled = true
    private val TAG = PingRequest::class.java.name
    private var started = false
    /**
     * The ping thread is created on first use and carries every later ping and response.
     */
    private val handler by lazy { Handler(ThreadProvider.instance.newPingThread().looper) }
    const val pingReqType = "ping"

    private fun sendPing() {
        if (paused) {
            return
        }
        val sessionId = VeldetraPreferences.getInstance().sessionId
        val json = buildPingJson(sessionId)
        VeldetraLog.debugUnchecked(TAG, "Ping called.")
        // Unlike the other requests, pings go through RequestManager rather than being enqueued on
        // RequestCache.
        RequestManager.sendRequest(HttpMethod.POST, pingReqType, json)
    }

    /**
     * Builds the ping request body.
     *
     * @param sessionId sessionId
     */
    private fun buildPingJson(sessionId: String): String {
        var json = ""
        val objJson = JSONObject()
        try {
            objJson.put("requestId", UniqueIdProvider.randomUuid())
            objJson.put("sessionId", sessionId)
            objJson.put("cbkId", "adasdasd")
            json = objJson.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }
        return json
    }

    val isStarted: Boolean
        get() = started

    /**
     * started is set on every call, even when a ping is already scheduled. The enabled flag stops
     * repeated calls from starting a second loop: only the delayed task re-enables it and calls
     * start again. With the default interval of 5000, a ping goes out every 5 seconds.
     */
    fun start() {
        started = true
        if (!enabled) return

        enabled = false
        sendPing()

        handler.postDelayed({
            enabled = true
            start()
        }, interval.toLong())
    }

    fun handleResponse(result: Boolean, responseValue: Any) {
        if (result) onSuccess(responseValue)
        else onError(responseValue)
    }

    /**
     * After the ping interval, requests session recovery when the SDK is not initialized
     * and fetches the request queue.
     *
     * @param responseValue
     */
    fun onSuccess(responseValue: Any) {
        // Waits one interval, then requests session recovery only when the SDK is not
        // initialized. The RequestCache queue is fetched either way.
        handler.postDelayed({
            if(!ResponseHandler.isInitialized()){
                SessionRecovery.requestRecovery()
            }
            RequestCache.getInstance().fetchQueue()
        }, interval.toLong())
    }

    /**
     * A failed ping needs no handling here because start schedules the next ping regardless of the
     * response.
     */
    fun onError(responseValue: Any) {
    }
}
