/*
 * Sends the user's profile fields to the server through the shared request queue and returns the
 * outcome to the caller's callback. updateProfile creates a UUID requestId, records the callback
 * under it and enqueues the JSON. handleResponse then picks onSuccess or onError by the result
 * flag. Each of those reads requestId back from the reply and, on the main thread, calls and drops
 * the matching callback.
 */
package io.veldetra.push

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.RequestCache
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.user.Profile
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject
import sdk.http.HttpMethod

object ProfileRequest {
    private val TAG = ProfileRequest::class.java.name
    const val profileReqType = "profile"
    /**
     * Maps requestId to the waiting callback, null included; entries are removed only when a reply
     * carrying that id is handled.
     */
    private val callbacks = hashMapOf<String, Callback?>()

    private fun buildProfileJson(requestId: String, profile: Profile): String {
        var json = ""
        val objJson = JSONObject()
        try {
            objJson.put("requestId", requestId)
            objJson.put("sessionId", VeldetraPreferences.getInstance().sessionId)
            // Fields equal to the empty string are left out entirely, so only set fields are sent.
            // Several keys differ from the property names: mobile is sent as phoneNumber and
            // timeZone as timezone.
            if (profile.email != "")
                objJson.put("email", profile.email)
            if (profile.mobile != "")
                objJson.put("phoneNumber", profile.mobile)
            if (profile.name != "")
                objJson.put("name", profile.name)
            if (profile.family != "")
                objJson.put("family", profile.family)
            if (profile.birthDate != "")
                objJson.put("birthDate", profile.birthDate)
            if (profile.timeZone != "")
                objJson.put("timezone", profile.timeZone)
            // Gender is sent as its genderValue under sexBinary, and only when a gender is
            // present.
            profile.gender?.apply {
                objJson.put("sexBinary", this.genderValue)
            }
            objJson.put("cbkId", "v57yfjghf576ytfjhg")
            json = objJson.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }
        return json
    }

    fun updateProfile(profile: Profile, callback: Callback?) {
        val requestId = UniqueIdProvider.randomUuid()
        this.callbacks[requestId] = callback
        val json = buildProfileJson(requestId, profile)
        VeldetraLog.debugUnchecked(TAG, "Profile called.")
        RequestCache.getInstance().enqueueRequest(HttpMethod.POST, profileReqType, json)
    }

    fun handleResponse(result: Boolean, responseValue: Any) {
        if (result) onSuccess(responseValue)
        else onError(responseValue)
    }

    /**
     * ReactiveResponse of Profile Regiseration
     *
     * @param responseValue is in JSON Format
     */
    fun onSuccess(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        Handler(Looper.getMainLooper()).post {
            val callback = callbacks[requestId]
            callback?.onResponse(true, "")
            callbacks.remove(requestId)
        }
    }

    fun onError(responseValue: Any) {
        val requestId = JsonUtils.getValueOfKey(responseValue.toString(), "requestId")
        // The error text comes from the reply's errorString key and is passed to the callback
        // together with false.
        val errMsg = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        Handler(Looper.getMainLooper()).post {
            val callback = callbacks[requestId]
            callback?.onResponse(false, errMsg)
            callbacks.remove(requestId)
        }
    }

}
