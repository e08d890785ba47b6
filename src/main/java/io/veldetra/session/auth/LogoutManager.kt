/*
 * Sends logout requests for the currently stored user and reports the result to the caller on the
 * main thread. logout() refuses when the session is already a guest, stores the callback under a
 * fresh random request id, and enqueues a POST of type "logout". onResult picks the success or
 * failure path. Both paths find the callback by reading "requestId" back from the response text.
 * On success the guest flag is set first, then the response goes to ResponseHandler and the
 * callback is posted; after that, any "userId" in the response replaces the stored id.
 */
package io.veldetra.session.auth

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.RequestCache
import io.veldetra.UserAction
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import sdk.http.HttpMethod
import org.json.JSONObject

object LogoutManager {

    const val logoutReqType = "logout"

    private val TAG = LogoutManager::class.java.name

    private val pendingCallbacks = HashMap<String, Callback?>()

    /**
     * Session and user ids are read from preferences when the body is built; if a put throws, the
     * error is logged and an empty string is returned and still enqueued.
     */
    private fun buildLogoutRequest(requestId: String): String {
        val logout = JSONObject()
        return try {
            logout.put("requestId", requestId)
            logout.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            logout.put("userId", VeldetraPreferences.getInstance().userId)
            logout.put("cbkId", "adasdasd")
            logout.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
            return ""
        }
    }

    /**
     * Only onLogoutSuccess uses this; the other methods call getInstance() directly.
     */
    internal val session: VeldetraPreferences by lazy { VeldetraPreferences.getInstance() }

    fun logout(callback: Callback?) {
        // A guest caller gets no callback at all.
        if (VeldetraPreferences.getInstance().isGuest) {
            VeldetraLog.debugUnchecked(TAG, "This user is already logged out.")
            return
        }
        val requestId = UniqueIdProvider.randomUuid()
        pendingCallbacks[requestId] = callback
        val request = buildLogoutRequest(requestId)
        VeldetraLog.debug(TAG, "Logout called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, logoutReqType, request)
    }

    fun onResult(success: Boolean, responseValue: Any) {
        if (success) {
            onLogoutSuccess(responseValue)
        } else {
            onLogoutFailure(responseValue)
        }
    }

    fun onLogoutSuccess(responseValue: Any) {
        VeldetraPreferences.getInstance().setGuest(true)
        ResponseHandler.handleResponse(responseValue, reqType = logoutReqType)
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        val handler = Handler(Looper.getMainLooper())
        // The block is queued, not run here. From the main thread it runs after the user id update
        // below; from another thread the order is not fixed.
        handler.post {
            val callback = pendingCallbacks[requestId]
            callback?.onResponse(true, "")
            pendingCallbacks.remove(requestId)
        }

        try {
            // Text that is not valid JSON throws in the constructor; the catch logs it and the
            // stored user id stays as it was.
            if (responseValue != "") {
                val response = JSONObject(responseValue.toString())
                if (response.has("userId")) {
                    session.setUserId(response.getString("userId"))
                    // Both stores receive the same value, so preferences and UserAction agree on
                    // the id after logout.
                    UserAction.userId = response.getString("userId")
                }
            }
        } catch (e: Throwable) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }
    }

    fun onLogoutFailure(responseValue: Any) {
        // A failed logout leaves the guest flag false, so a later logout() call will send again.
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        val errorString = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val callback = pendingCallbacks[requestId]
            callback?.onResponse(false, errorString)
            pendingCallbacks.remove(requestId)
        }
    }
}
