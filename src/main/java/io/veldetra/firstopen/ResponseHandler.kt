/*
 * Holds the shared first-open state and routes server responses. dispatch picks the receiver by
 * the stored first-open-called flag, and handleResponse reads session, ping and user fields from a
 * JSON reply. The initialized, enabled and retry count fields are read and written by
 * FirstOpenTracker. Enabled is false while a retry is waiting, and the retry count rises by one on
 * each retry.
 */
package io.veldetra.firstopen

import io.veldetra.UserAction
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.push.PingRequest
import io.veldetra.utils.ByteStringUtils
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONException
import org.json.JSONObject

object ResponseHandler {
    private val TAG = ResponseHandler::class.java.name
    /**
     * True after a first-open success, false after a failure.
     */
    private var initialized = false
    private var enabled = true
    /**
     * Starts at 1, so the first failure logs as retry number 1.
     */
    private var retryCount = 1
    /**
     * Delay in milliseconds (10,000) before FirstOpenTracker resends after a failure.
     */
    const val retryDelay = 10 * 1000
    private const val retryNormalTime = 10 * 1000

    private val manager by lazy {
        VeldetraPreferences.getInstance()
    }

    fun dispatch(status: Boolean, response: Any) {
        // After first open has succeeded, all responses go to VeldetraInitializer. Before that, they
        // go to FirstOpenTracker.
        if (VeldetraPreferences.getInstance().isFirstOpenCalled) {
            VeldetraInitializer.handleResponse(status, response)
        } else {
            FirstOpenTracker.dispatchResponse(status, response)
        }
    }

    /**
     * Does nothing for an empty response. getString throws if a key is missing, so a reply without
     * sessionId also skips the ping interval and the guest and user fields. The JSONException is
     * reported and not rethrown.
     */
    fun handleResponse(response: Any, reqType: String) {
        if (ByteStringUtils.isNotEmpty(response.toString()))
            try {
                val jsonResponse = JSONObject(response.toString())
                if (ByteStringUtils.isNotEmpty(jsonResponse.getString("sessionId")))
                    manager.setSessionId(jsonResponse.getString("sessionId"))
                // pingTime is checked as numeric text before being read as an int.
                if (io.veldetra.utils.ByteStringUtils.isNumeric(jsonResponse.getString("pingTime")))
                    PingRequest.interval = jsonResponse.getInt("pingTime")

                // Only init and firstOpen replies update the guest flag and user id; other request
                // types only update the session id and ping interval.
                when (reqType) {
                    "init", "firstOpen" -> {
                        if (jsonResponse.has("guest"))
                            VeldetraPreferences.getInstance().setGuest(jsonResponse.getBoolean("guest"))

                        if (jsonResponse.has("userId")) {
                            val userId = jsonResponse.getString("userId")
                            UserAction.userId = userId
                        }
                    }
                }
            } catch (e: JSONException) {
                VeldetraLog.reportException(TAG, e.message.toString(), e)
            }
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    fun setRetryCount(retryCount: Int) {
        ResponseHandler.retryCount = retryCount
    }

    fun setEnabled(enabled: Boolean) {
        ResponseHandler.enabled = enabled
    }
}
