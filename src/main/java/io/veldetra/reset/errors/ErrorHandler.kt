/*
 * Reads the error code from a JSON response and passes it to the matching ErrorActions handler.
 */
package io.veldetra.reset.errors

import io.veldetra.utils.ByteStringUtils
import org.json.JSONObject

object ErrorHandler {
    fun handleError(obj: JSONObject, requestId: String, endPoint: String) {
        val errorString = obj.getString("errorString")
        // getString throws JSONException if the errorString key is absent; any code not listed
        // below falls through the when and does nothing.
        if (!ByteStringUtils.isNotEmpty(errorString)) return
        when (errorString) {
            "BAD_SDK_INPUT" -> ErrorActions.onBadSdkInput(requestId, endPoint)
            "NOT_PERMITTED" -> ErrorActions.onNotPermitted()
            "DEVICE_NOT_FOUND" -> ErrorActions.onDeviceNotFound()
            "SESSION_NOT_FOUND" -> ErrorActions.onSessionNotFound()
        }
    }
}
