/*
 * Sends login requests for a user id and routes the server's answer back to the caller. login()
 * checks the id, records the user id and callback under a fresh random request id, and enqueues a
 * POST of type "login" whose JSON body carries that id. onResult then picks the success or failure
 * path. Both paths read "requestId" back out of the response text to find the pending entries, so
 * the response must echo the id that was sent. Success updates the stored user and guest flag
 * before notifying, and callbacks run on the main thread through a posted Handler.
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

object LoginManager {

    const val loginReqType = "login"
    private val TAG = LoginManager::class.java.name
    /**
     * Keyed by request id; an entry is removed only when a response carrying that id is handled,
     * so a request that never gets an answer keeps its entry.
     */
    private val pendingCallbacks = HashMap<String, Callback?>()

    // User id of each pending login request, stored on its success
    private val pendingUserIds = HashMap<String, String>()

    /**
     * Returns the body as JSON text; if a put throws, the error is logged and an empty string is
     * returned, which login() still enqueues.
     */
    private fun buildLoginRequest(requestId: String, userId: String): String {
        val login = JSONObject()
        return try {
            login.put("requestId", requestId)
            login.put("sessionId", session.sessionId)
            login.put("userId", userId)
            login.put("cbkId", "adasdasd")
            login.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
            return ""
        }
    }

    internal val session: VeldetraPreferences by lazy { VeldetraPreferences.getInstance() }

    fun login(userId: String, callback: Callback?) {
        // Only the exact empty string is rejected; a whitespace-only id passes.
        if (userId == "") {
            VeldetraLog
                .errorUnchecked(TAG, "User id can't be empty.")
            return
        }
        // A repeat login for the current non-guest user is dropped without invoking the callback.
        if (!session.isGuest && session.userId == userId) {
            VeldetraLog.debugUnchecked(TAG, "This user is already logged in.")
            return
        }

        val requestId = UniqueIdProvider.randomUuid()
        // This is set when the request is sent, so a success applies its own request's id.
        pendingUserIds[requestId] = userId
        pendingCallbacks[requestId] = callback
        val request = buildLoginRequest(requestId, userId)

        VeldetraLog
            .debugUnchecked(TAG, "Login called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, loginReqType, request)
    }

    fun onResult(success: Boolean, responseValue: Any) {
        if (success) {
            onLoginSuccess(responseValue)
        } else {
            onLoginFailure(responseValue)
        }
    }

    fun onLoginSuccess(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        // Falls back to UserAction's id when login() has not sent this request.
        val userId = pendingUserIds.remove(requestId) ?: UserAction.getInstance().getUserId()
        // Preferences are updated before ResponseHandler and the callback run, so both see the new
        // user and a non-guest session.
        session.setUserId(userId)
        session.setGuest(false)
        ResponseHandler.handleResponse(responseValue, reqType = loginReqType)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // If the response lacked a matching "requestId", the lookup yields null and nothing is
            // called.
            val callback = pendingCallbacks[requestId]
            callback?.onResponse(true, "")
            pendingCallbacks.remove(requestId)
        }
    }

    fun onLoginFailure(responseValue: Any) {
        // This path leaves the stored user and guest flag unchanged, and the request's
        // pendingUserIds entry stays in place.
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
