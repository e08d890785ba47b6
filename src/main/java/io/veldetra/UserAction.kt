/*
 * Provides one entry point for user identity and profile operations. Each setter forwards its
 * arguments and optional callback to a separate request or manager object. All of them except
 * setPushId first check whether the SDK is disabled. The current id comes from the companion-level
 * override when it is set, otherwise from the stored preferences.
 */
package io.veldetra

import android.annotation.SuppressLint
import io.veldetra.push.LocationUpdater
import io.veldetra.push.ProfileRequest
import io.veldetra.push.PushIdRequest
import io.veldetra.push.UserAttributes
import io.veldetra.session.auth.LoginManager
import io.veldetra.session.auth.LogoutManager
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.user.Profile

@SuppressLint("StaticFieldLeak")
class UserAction private constructor() {

    companion object {

        /**
         * Holds the lazily created object that getInstance returns.
         */
        @Volatile
        private var userActionInstance: UserAction? = null
        /**
         * Shared by all instances. When non-empty, it takes precedence over the id kept in
         * VeldetraPreferences.
         */
        var userId: String = ""

        fun getInstance(): UserAction {
            // The first call creates the object and stores it, so later calls return that same
            // object.
            return userActionInstance ?: UserAction().also { userActionInstance = it }
        }
    }

    fun getUserId(): String {
        // An empty string counts as no override, so userId "" falls back to the id stored in
        // preferences.
        return if (userId != "") {
            userId
        } else {
            VeldetraPreferences.getInstance().userId
        }
    }

    fun isLoggedIn(): Boolean {
        // Login state is the inverse of the stored guest flag and does not depend on userId.
        return !VeldetraPreferences.getInstance().isGuest
    }

    @JvmOverloads
    fun login(userId: String, callback: Callback? = null) {
        // When the SDK is disabled, the call returns at once and the callback is never invoked.
        if (Veldetra.isSdkDisabled()) return
        LoginManager.login(userId, callback)
    }

    @JvmOverloads
    fun logout(callback: Callback? = null) {
        if (Veldetra.isSdkDisabled()) return
        LogoutManager.logout(callback)
    }

    @JvmOverloads
    fun setProfile(profile: Profile, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled()) return
        ProfileRequest.updateProfile(profile, callback)
    }

    @JvmOverloads
    fun setAttribute(key: String, value: Any, callback: Callback? = null) {
        if (Veldetra.isSdkDisabled()) return
        UserAttributes.setUserAttribute(key, value, callback)
    }

    @JvmOverloads
    fun setLocation(
        latitude: Double,
        longitude: Double,
        callback: Callback? = null,
    ) {
        if (Veldetra.isSdkDisabled()) return
        // The coordinates are passed on as strings, so 12.5 becomes "12.5".
        LocationUpdater.sendLocation(
            latitude.toString(),
            longitude.toString(),
            callback,
        )
    }

    @JvmOverloads
    fun setPushId(
        id: String,
        callback: Callback? = null,
    ) {
        PushIdRequest.requestPushId(id, callback)
    }
}
