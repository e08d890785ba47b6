/*
 * Maps each server error code to a local reaction: cancel the request, start session recovery, or
 * set the not-permitted flag.
 */
package io.veldetra.reset.errors

import io.veldetra.RequestCache
import io.veldetra.reset.ResetState
import io.veldetra.utils.UrlEndpoints

internal object ErrorActions {
    fun onBadSdkInput(requestId: String, endPoint: String) {
        // Only endpoints other than firstOpen and init get their request cancelled; an empty
        // endpoint, or either of those two, starts recovery instead.
        if (endPoint != "" && endPoint != UrlEndpoints.endpointFor("firstOpen")
            && endPoint != UrlEndpoints.endpointFor("init")) {
            RequestCache.getInstance().cancelRequest(requestId)
        } else {
            SessionRecovery.scheduleRecovery()
        }
    }

    fun onDeviceNotFound() {
        SessionRecovery.scheduleRecovery()
    }

    fun onSessionNotFound() {
        SessionRecovery.requestRecovery()
    }

    fun onNotPermitted() {
        ResetState.notPermitted = true
    }
}
