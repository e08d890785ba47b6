/*
 * Sets one user attribute per call for the current session and reports the outcome to the caller.
 * setUserAttribute rejects values that are not numbers, strings or booleans. It then stores the
 * callback under a fresh UUID request id and queues a body whose attributes object holds the
 * single key and value. The response is matched back by the requestId it carries, and the matching
 * callback is invoked and dropped on the main thread.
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

object UserAttributes {
    private fun buildRequestJson(requestId: String, key: String, value: Any): String {
        val json: JSONObject = JSONObject()
        val attributes: JSONObject = JSONObject()
        var result = ""
        try {
            // JSONObject.put throws for values it refuses, such as a NaN or infinite number. The
            // exception is logged and the empty result is returned as the body.
            attributes.put(key, value)
            json.put("requestId", requestId)
            json.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            json.put("attributes", attributes)
            json.put("cbkId", "v57yfjghf576ytfjhg")
            result = json.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "" + e.message, e)
        }
        return result
    }

    fun setUserAttribute(key: String, value: Any, callback: Callback?) {
        // Rejected values are logged and dropped before any id or callback is stored, so the
        // callback is never invoked for them.
        if (value !is Number && value !is String && value !is Boolean) {
            VeldetraLog.errorUnchecked(TAG, "Attribute's value should be one of the following types ~> {string, boolean, number}")
            return
        }
        val requestId: String = UniqueIdProvider.randomUuid()
        // Stored before the request is queued, so a fast response can still find it. A null
        // callback is kept as an entry and later just removed.
        requestCallbacks.put(requestId, callback)
        val body: String = buildRequestJson(requestId, key, value)
        VeldetraLog.debugUnchecked(TAG, "User attributes called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, userAttributesReqType, body)
    }

    fun handleResponse(success: Boolean, responseValue: Any) {
        if (success) {
            onSuccess(responseValue)
        } else {
            onFailure(responseValue)
        }
    }

    fun onSuccess(responseValue: Any) {
        val requestId: String = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        Handler(Looper.getMainLooper()).post {
            val callback: Callback? = requestCallbacks.get(requestId)
            if (callback != null)
                callback.onResponse(true, "")
            requestCallbacks.remove(requestId)
        }
    }

    fun onFailure(responseValue: Any) {
        val requestId: String = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        val errorString: String = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        // Both outcomes look up and remove the entry inside the posted block on the main thread. A
        // reply whose requestId matches no entry calls nothing.
        Handler(Looper.getMainLooper()).post {
            val callback: Callback? = requestCallbacks.get(requestId)
            if (callback != null)
                callback.onResponse(false, errorString)
            requestCallbacks.remove(requestId)
        }
    }

    private val TAG: String = UserAttributes::class.java.name
    const val userAttributesReqType: String = "userAttributes"
    // Pending callbacks keyed by request id, answered on the main thread
    private val requestCallbacks: HashMap<String, Callback?> = HashMap<String, Callback?>()
}
