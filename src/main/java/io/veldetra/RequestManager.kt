/*
 * Sends SDK requests and routes the server's replies back to the component that issued each one.
 * sendRequest drops requests when access was refused or the device is limited, and reports offline
 * failures only to the firstOpen and init flows. Otherwise it adds the sessionId to the body and
 * hands it to ApiRequester, wrapping the body with its endpoint in socket mode. handleResponse
 * parses the reply, uses its requestId to look up and clear the cached request in RequestCache,
 * and dispatchResponse reads that request's type field to pick the handler. The firstOpen, init
 * and ping endpoints are never looked up in or removed from the cache.
 */
package io.veldetra

import io.veldetra.push.EventRequest
import io.veldetra.push.LocationUpdater
import io.veldetra.push.ProfileRequest
import io.veldetra.push.PushIdRequest
import io.veldetra.push.UserAttributes
import io.veldetra.session.auth.LoginManager
import io.veldetra.session.auth.LogoutManager
import io.veldetra.firstopen.VeldetraInitializer
import io.veldetra.firstopen.FirstOpenTracker
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.push.PingRequest
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.reset.ResetState
import io.veldetra.reset.errors.ErrorHandler
import protocol.ApiRequester
import protocol.UrlUtils
import sdk.http.HttpMethod
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.NetworkUtils
import io.veldetra.utils.UrlEndpoints
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject

object RequestManager {

    private val TAG = RequestManager::class.java.name

    /**
     * requestType is the HTTP method, type is a request name that UrlEndpoints maps to an
     * endpoint, and params is the body text.
     */
    fun sendRequest(requestType: HttpMethod, type: String, params: String) {
        // Once the server answered NOT_PERMITTED, requests are dropped with no response, not even
        // for firstOpen or init.
        if (ResetState.notPermitted) {
            return
        }

        // When offline, only firstOpen and init callers get a failure callback with an empty
        // response; every other type is dropped after the log line.
        if (!NetworkUtils.isNetworkConnected()) {
            VeldetraLog.error(TAG, "No internet connection.")
            when (type) {
                "firstOpen" -> FirstOpenTracker.dispatchResponse(false, "")
            }
            when (type) {
                "init" -> VeldetraInitializer.handleResponse(false, "")
            }
            return
        }
        val endpoint = UrlEndpoints.endpointFor(type)

        VeldetraLog.debug(TAG, "New request is ready to be sent.")
        // Adds the current sessionId under the key sessionId to the body of every request that
        // gets this far.
        var body = JsonUtils.putValue(
            requestBody = params,
            key = "sessionId",
            value = VeldetraPreferences.getInstance().sessionId
        )
        // firstOpen and init are exempt from the device limit; any other type is dropped, with
        // only a debug log, when the preferences do not allow sending.
        if (type != "firstOpen" && type != "init" && !VeldetraPreferences.getInstance().isAllowedToSendRequest) {
            VeldetraLog.debug(TAG, "Sending Request from this device has been limited.")
            return
        }
        // In socket mode the body is wrapped together with its endpoint into one message, except
        // for firstOpen and init, which keep the plain body.
        if (ApiRequester.isSocketMode() && type != "firstOpen" && type != "init") {
            body = UrlUtils.toJsonMessage(endpoint, body)
        }
        ApiRequester.send(endpoint, body, requestType)
    }

    /**
     * Returns the cached request text for requestId, or an empty string for an empty endpoint or
     * for the firstOpen, init and ping endpoints.
     */
    private fun getRequestPayload(requestId: String, endPoint: String): String {
        return if (endPoint != "" && endPoint != UrlEndpoints.endpointFor("firstOpen") &&
            endPoint != UrlEndpoints.endpointFor("init") &&
            endPoint != UrlEndpoints.endpointFor("ping")
        ) {
            RequestCache.getInstance().getRequest(requestId)
        } else ""
    }

    fun handleResponse(success: Boolean, responseValue: String, endPoint: String) {
        val json = JsonUtils.toJSONObject(responseValue)
        val requestPayload: String
        // An empty parsed object has no requestId, so no payload lookup or cache removal happens.
        if (json.length() != 0) {
            // A non-empty reply must carry requestId; getString throws JSONException when it is
            // absent.
            val requestId = json.getString("requestId")
            requestPayload = getRequestPayload(requestId, endPoint)

            if (success) {
                // On success the request's cache entry is removed, except for the endpoints that
                // were never looked up in the cache.
                if (endPoint != "" && endPoint != UrlEndpoints.endpointFor("firstOpen") &&
                    endPoint != UrlEndpoints.endpointFor("init") &&
                    endPoint != UrlEndpoints.endpointFor("ping")
                ) {
                    RequestCache.getInstance().cancelRequest(requestId)
                }

                // Successful init and firstOpen replies also go to ResponseHandler, in addition to
                // the type-based dispatch below.
                if (endPoint == UrlEndpoints.endpointFor("init") || endPoint == UrlEndpoints.endpointFor(
                        "firstOpen"
                    )
                )
                    ResponseHandler.dispatch(true, responseValue)
            } else {
                // A failure that carries a requestId goes to ErrorHandler together with the parsed
                // reply and the endpoint.
                ErrorHandler.handleError(json, requestId, endPoint)
            }
        } else {
            requestPayload = ""
            // With no parsed reply, a failure reaches ResponseHandler only while PingRequest has
            // not started.
            if (!success && !PingRequest.isStarted)
                ResponseHandler.dispatch(false, responseValue)
        }

        // Runs for every reply; an empty payload, as for ping, firstOpen or init, routes the reply
        // to PingRequest.
        dispatchResponse(success, requestPayload, responseValue)

        // The fallback below runs only for an empty response while the SDK is not initialized, and
        // it goes to firstOpen until that has been called, then to init.
        if (responseValue != "" || ResponseHandler.isInitialized())
            return
        if (!VeldetraPreferences.getInstance().isFirstOpenCalled)
            FirstOpenTracker.dispatchResponse(false, responseValue)
        else
            VeldetraInitializer.handleResponse(false, responseValue)
    }

    /**
     * Picks the handler by the type field of the cached request, not of the reply. A payload with
     * no type, or an empty payload, goes to PingRequest, and an unknown type reaches no handler.
     */
    private fun dispatchResponse(success: Boolean, payload: String, responseValue: String) {

        if (payload != "") {
            // Invalid payload JSON, or an exception thrown by a handler, is logged and reported
            // here instead of propagating.
            try {
                val json = JSONObject(payload)
                if (json.has("type")) {
                    val type = json.getString("type")
                    when (type) {
                        "firstOpen" -> FirstOpenTracker.dispatchResponse(
                            success,
                            responseValue
                        )
                        "ping" -> PingRequest.handleResponse(success, responseValue)
                        "event" -> EventRequest.handleResponse(success, responseValue)
                        "userAttributes" -> UserAttributes.handleResponse(
                            success,
                            responseValue
                        )
                        "profile" -> ProfileRequest.handleResponse(success, responseValue)
                        "login" -> LoginManager.onResult(success, responseValue)
                        "logout" -> LogoutManager.onResult(success, responseValue)
                        "updateLocation" -> LocationUpdater.handleResponse(
                            success,
                            responseValue
                        )
                        "pushId" -> PushIdRequest.handleResponse(success, responseValue)
                    }
                } else
                    PingRequest.handleResponse(success, responseValue)
            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
            }
        } else
            PingRequest.handleResponse(success, responseValue)
    }
}
