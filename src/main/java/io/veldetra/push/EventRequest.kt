/*
 * Sends events to the server through the shared request queue and routes each reply back to the
 * caller's callback. sendEvent tags the request with a fresh UUID, stores the callback under that
 * id and enqueues the JSON. Later, handleResponse reads requestId from the reply, and the matching
 * callback is invoked and removed on the main thread.
 */
package io.veldetra.push

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.RequestCache
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.utils.device.DateUtils
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject
import sdk.http.HttpMethod

object EventRequest {
    private val TAG = EventRequest::class.java.name
    const val eventReqType = "event"
    /**
     * Pending callbacks keyed by requestId, null callbacks included; an entry lives from sendEvent
     * until a reply carrying that id is handled.
     */
    private val callbacks = hashMapOf<String, Callback?>()

    /**
     * buildEventJson
     *
     * @param eventId eventId Id of Event
     * @param body    Body of Event Message
     * @return Event as JSON Format
     */
    private fun buildEventJson(requestId: String, eventId: String, body: JSONObject?): String {
        var json = ""
        val objJson = JSONObject()
        try {
            objJson.put("requestId", requestId)
            objJson.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            objJson.put("eventId", eventId)
            objJson.put("date", DateUtils.currentIsoTimestamp())
            body?.apply {
                // The body is written as its JSON text, so {"a":1} arrives as the string
                // "{\"a\":1}" rather than as a nested object.
                objJson.put("body", "$this")
            }
            objJson.put("cbkId", "v57yfjghf576ytfjhg")
            json = objJson.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }
        return json
    }

    /**
     * Send Event as Json Message
     *
     * @param id   Id of Event
     * @param body Body Of Event
     */

    fun sendEvent(id: String, body: JSONObject?, callback: Callback?) {
        val requestId = UniqueIdProvider.randomUuid()
        // Registered before enqueueing, so the entry exists before any reply for this id can be
        // handled.
        callbacks[requestId] = callback
        val json = buildEventJson(requestId, id, body)
        VeldetraLog.debugUnchecked(TAG, "Event called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, eventReqType, json)
    }

    fun handleResponse(result: Boolean, responseValue: Any) {
        if (result) onSuccess(responseValue)
        else onError(responseValue)
    }

    /**
     * ReactiveResponse of Event Requesting
     *
     * @param responseValue is in JSON Format
     */
    fun onSuccess(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        // Lookup and removal run on the main thread; a requestId that matches no entry invokes
        // nothing.
        Handler(Looper.getMainLooper()).post {
            val callback = callbacks[requestId]
            callback?.onResponse(true, "")
            callbacks.remove(requestId)
        }
    }

    fun onError(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        val errMsg = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        Handler(Looper.getMainLooper()).post {
            val callback = callbacks[requestId]
            callback?.onResponse(false, errMsg)
            callbacks.remove(requestId)
        }
    }
}
