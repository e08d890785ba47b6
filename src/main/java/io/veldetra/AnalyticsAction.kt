/*
 * Sends analytics events through one shared instance and accepts the event body as nothing, a
 * JSONObject, a HashMap or a Bundle. Each overload first returns silently when the SDK is
 * disabled. It then turns its body into a JSONObject or null and hands the id, body and callback
 * to EventRequest.sendEvent, so every form ends in the same request path. With @JvmOverloads, Java
 * callers also get the shorter signatures without the callback.
 */
package io.veldetra

import android.annotation.SuppressLint
import android.os.Bundle
import io.veldetra.push.EventRequest
import io.veldetra.utils.JsonUtils
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class AnalyticsAction private constructor() {

    companion object {
        @Volatile
        private var analyticsActionInstance: AnalyticsAction? = null

        /**
         * Creates the instance on the first call and returns that same object on later calls.
         */
        fun getInstance(): AnalyticsAction {
            if (analyticsActionInstance == null) {
                analyticsActionInstance = AnalyticsAction()
            }
            return analyticsActionInstance as AnalyticsAction
        }
    }

    @JvmOverloads
    fun sendEvent(id: String, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled())
            return

        EventRequest.sendEvent(id, null, callback)
    }

    @JvmOverloads
    fun sendEvent(id: String, body: JSONObject?, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled())
            return
        EventRequest.sendEvent(id, body, callback)
    }

    @JvmOverloads
    fun sendEvent(id: String, body: HashMap<String, Any>?, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled())
            return
        var json: JSONObject? = null
        try {
            json = JSONObject(body)
        } catch (e: Exception) {
            // a body that cannot be converted is sent as no body
        }
        EventRequest.sendEvent(id, json, callback)
    }

    @JvmOverloads
    fun sendEvent(id: String, body: Bundle?, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled())
            return

        var json: JSONObject? = null
        // A null Bundle is sent as no body rather than as an empty JSON object.
        if (body != null)
            json = JsonUtils.bundleToJson(body)
        EventRequest.sendEvent(id, json, callback)
    }
}
