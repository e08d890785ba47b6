/*
 * Registers the device's push token with the server. requestPushId takes the push provider from
 * DeviceInfo and passes it with the token to sendPushId. sendPushId assigns a UUID requestId,
 * stores the callback under it and enqueues the JSON on the shared request queue. The reply's
 * requestId later selects the callback, which is invoked and removed on the main thread.
 */
package io.veldetra.push

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.RequestCache
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.callback.push.provider.PushProvider
import io.veldetra.utils.device.DeviceInfo
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject
import sdk.http.HttpMethod

object PushIdRequest {
    private val TAG = PushIdRequest::class.java.name
    const val pushIdReqType = "pushId"
    /**
     * Pending callbacks by requestId; a reply whose id is missing or unknown finds no entry, and
     * no callback runs.
     */
    private val callbacks = hashMapOf<String, Callback?>()

    /**
     * Send request for PushId
     *
     * @param pushProvider push provider of the token
     * @param pushToken    push token given by the push provider
     */
    private fun sendPushId(pushProvider: PushProvider, pushToken: String, callback: Callback?) {
        val requestId = UniqueIdProvider.randomUuid()
        callbacks[requestId] = callback
        val json = buildPushIdJson(requestId, pushProvider, pushToken)
        VeldetraLog.debugUnchecked(TAG, "Push id called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, pushIdReqType, json)
    }

    private fun buildPushIdJson(requestId: String, pushProvider: PushProvider, pushToken: String): String {
        var json = ""
        val objJson = JSONObject()
        try {
            objJson.put("requestId", requestId)
            objJson.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            // pushType is taken from the provider object and paired with the raw token string.
            objJson.put("pushType", pushProvider.pushType)
            objJson.put("pushToken", pushToken)
            objJson.put("cbkId", "v57yfjghf576ytfjhg")
            json = objJson.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }
        return json
    }

    fun requestPushId(id: String, callback: Callback?) {
        sendPushId(DeviceInfo.getPushProvider(), id, callback)
    }

    fun handleResponse(result: Boolean, responseValue: Any) {
        // True goes to onSuccess and false to onError; both parse responseValue through its string
        // form.
        if (result) onSuccess(responseValue)
        else onError(responseValue)
    }

    /**
     * ReactiveResponse of PushToken Requesting
     *
     * @param responseValue is in JSON Format
     */
    fun onSuccess(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        // Posting to the main looper makes the callback run on the main thread, after this method
        // has returned.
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
