/*
 * Sends the device's latitude and longitude for the current session and answers each caller when
 * the response arrives. sendLocation tags the request with a fresh UUID, stores the caller's
 * callback under it and queues the body through RequestCache. handleResponse reads requestId back
 * out of the response, so the reply must carry the same id for the right callback to be found.
 * That callback then runs on the main thread with success or the errorString, and its entry is
 * removed.
 */
package io.veldetra.push

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.RequestCache
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject
import sdk.http.HttpMethod
import java.util.HashMap

object LocationUpdater {

    private fun buildLocationJson(requestId: String, latitude: String, longitude: String): String {
        val json: JSONObject = JSONObject()
        var result = ""
        try {
            json.put("requestId", requestId)
            json.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            json.put("latitude", latitude)
            json.put("longitude", longitude)
            json.put("cbkId", "v57yfjghf576ytfjhg")
            result = json.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "" + e.message, e)
        }
        return result
    }

    fun sendLocation(latitude: String, longitude: String, callback: Callback?) {
        val requestId: String = UniqueIdProvider.randomUuid()
        // The callback is stored before the request is queued, so a fast response can still find
        // it. A null callback is stored too and is later only removed.
        requestCallbacks[requestId] = callback
        val body: String = buildLocationJson(requestId, latitude, longitude)
        VeldetraLog.debugUnchecked(TAG, "Update location called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, updateLocationReqType, body)
    }

    fun handleResponse(success: Boolean, responseValue: Any) {
        if (success) {
            onSuccess(responseValue)
        } else {
            onFailure(responseValue)
        }
    }

    fun onSuccess(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")

        // Lookup and removal both happen inside the posted block on the main thread. If no entry
        // matches the echoed id, nothing is called and the remove does nothing.
        Handler(Looper.getMainLooper()).post {
            val callback: Callback? = requestCallbacks.get(requestId)
            if (callback != null)
                callback.onResponse(true, "")
            requestCallbacks.remove(requestId)
        }
    }

    fun onFailure(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        val errorString = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        Handler(Looper.getMainLooper()).post {
            val callback: Callback? = requestCallbacks.get(requestId)
            if (callback != null)
                callback.onResponse(false, errorString)
            requestCallbacks.remove(requestId)
        }
    }

    private val TAG: String = LocationUpdater::class.java.name
    const val updateLocationReqType: String = "updateLocation"
    // Pending callbacks keyed by request id, answered on the main thread
    private val requestCallbacks: HashMap<String, Callback?> = HashMap()
}
