/*
 * Wraps the app's default SharedPreferences in one lazily created instance, exposing each stored
 * setting as a read-only property with a default and a matching setter. Getters query
 * SharedPreferences on every access, so a value written by a setter is visible to the next read in
 * the same process even before apply has reached disk. The instance must not be requested before
 * AppInfo.instance.appContext is set, because the constructor reads it.
 */
package io.veldetra.callback.listener

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.veldetra.utils.AppInfo
import protocol.TransportScheme

/**
 * Suppresses the lint warning about unfinished edits; every setter calls apply on its editor.
 */
@SuppressLint("CommitPrefEdits")
internal class VeldetraPreferences private constructor() {

    /**
     * The key strings are used exactly as written; changing any of them makes values saved under
     * the old key unreadable.
     */
    private  val sessionIdKey = "U2Vzc2lvbklk"
    private  val pushIdKey = "UHVzaElk"
    private  val allowedToSendRequestKey = "QWxsb3dlZFRvU2VuZFJlcQ=="
    private  val transportSchemeKey = "TmV0d29ya1JlcXVlc3RUeXBl"

    private  val installReferrerKey = "Q2hhYm9rSW5zdGFsbFJlZmVycmVy"
    private  val installReferrerClickTsKey = "Q2hhYm9rSW5zdGFsbFJlZkNsaWNrVHNM"
    private  val installReferrerBeginTsKey = "Q2hhYm9rSW5zdGFsbFJlZkJlZ2luVHNM"
    private  val isFirstOpenKey = "CHBK_IsFirstOpen"
    private  val installDateKey = "CHBK_installDate"
    private  val launchCountKey = "CHBK_launchCount"
    private  val firstOpenCalledKey = "CHBK_firstOpenCalled"
    private  val firstOpenPayloadKey = "CHBK_firstOpenPayload"
    private  val userIdKey = "VELDETRA_USER_ID"
    private  val isGuestKey = "VELDETRA_IS_GUEST"
    private  val credentialsKey = "VELDETRA_CREDENTIALS_VALUE"
    private  val configHashKey = "VELDETRA_CONFIG_HASH"

    /**
     * Assigned once in init and shared by every getter and setter.
     */
    private  val preferences: SharedPreferences

    /**
     * Returns "-1" when no session id has been saved; the elvis fallback only turns the platform's
     * nullable return into a non-null String.
     */
    val sessionId: String
        get() = preferences.getString(sessionIdKey, "-1") ?: ""
    val pushId: String
        get() = preferences.getString(pushIdKey, "") ?: ""
    /**
     * Defaults to true, so requests count as allowed until false is explicitly stored; no setter
     * for this key appears in this class.
     */
    val isAllowedToSendRequest: Boolean
        get() = preferences.getBoolean(allowedToSendRequestKey, true)
    /**
     * Falls back to TransportScheme.HTTP.value when nothing is stored.
     */
    val transportScheme: String
        get() = preferences.getString(transportSchemeKey, TransportScheme.HTTP.value) ?: ""


    val installReferrer: String
        get() = preferences.getString(installReferrerKey, "") ?: ""
    val installReferrerClickTs: Long
        get() = preferences.getLong(installReferrerClickTsKey, 0L)
    val installReferrerBeginTs: Long
        get() = preferences.getLong(installReferrerBeginTsKey, 0L)
    /**
     * Defaults to true when unset, while isFirstOpenCalled below defaults to false.
     */
    val isFirstOpen: Boolean
        get() = preferences.getBoolean(isFirstOpenKey, true)
    val installDate: String
        get() = preferences.getString(installDateKey, "") ?: ""
    val launchCount: Long
        get() = preferences.getLong(launchCountKey, 0L)
    val isFirstOpenCalled: Boolean
        get() = preferences.getBoolean(firstOpenCalledKey, false)
    val firstOpenPayload: String
        get() = preferences.getString(firstOpenPayloadKey, "") ?: ""

    val userId: String
        get() = preferences.getString(userIdKey, "") ?: ""
    /**
     * An unset value counts as a guest.
     */
    val isGuest: Boolean
        get() = preferences.getBoolean(isGuestKey, true)
    val credentials: String
        get() = preferences.getString(credentialsKey, "") ?: ""
    val configHash: String
        get() = preferences.getString(configHashKey, "") ?: ""

    /**
     * True only when all three referrer keys are present; for example, after only
     * setInstallReferrer it is false. Presence is what counts, so a stored "" or 0L still
     * satisfies it.
     */
    fun hasInstallReferrerData(): Boolean {
        return preferences.contains(installReferrerKey)
                && preferences.contains(installReferrerClickTsKey)
                && preferences.contains(installReferrerBeginTsKey)
    }

    init {
        // Runs once per instance; the key fields declared above are initialized before this block
        // runs.
        preferences = PreferenceManager.getDefaultSharedPreferences(AppInfo.instance.appContext)
    }

    fun setSessionId(sessionId: String) {
        // apply updates the in-memory map immediately and writes to disk in the background,
        // without reporting failure.
        preferences.edit().putString(sessionIdKey, sessionId).apply()
    }

    fun setInstallReferrer(value: String) {
        preferences.edit().putString(installReferrerKey, value).apply()
    }

    fun setInstallReferrerClickTs(value: Long) {
        preferences.edit().putLong(installReferrerClickTsKey, value).apply()
    }

    fun setInstallReferrerBeginTs(value: Long) {
        preferences.edit().putLong(installReferrerBeginTsKey, value).apply()
    }

    fun setFirstOpen(value: Boolean) {
        preferences.edit().putBoolean(isFirstOpenKey, value).apply()
    }

    fun setInstallDate(value: String) {
        preferences.edit().putString(installDateKey, value).apply()
    }

    /**
     * Stores whatever count the caller passes; incrementing requires a separate read and write, so
     * two callers doing this at once can lose an update.
     */
    fun setLaunchCount(value: Long) {
        preferences.edit().putLong(launchCountKey, value).apply()
    }

    fun setFirstOpenCalled(isCalled: Boolean) {
        preferences.edit().putBoolean(firstOpenCalledKey, isCalled).apply()
    }

    fun setFirstOpenPayload(value: String) {
        preferences.edit().putString(firstOpenPayloadKey, value).apply()
    }

    fun setUserId(value: String) {
        preferences.edit().putString(userIdKey, value).apply()
    }

    fun setGuest(isGuest: Boolean) {
        preferences.edit().putBoolean(isGuestKey, isGuest).apply()
    }

    fun setCredentials(value: String) {
        preferences.edit().putString(credentialsKey, value).apply()
    }

    fun setConfigHash(value: String) {
        preferences.edit().putString(configHashKey, value).apply()
    }

    companion object {
        private val TAG = VeldetraPreferences::class.java.name
        // Singleton
        @Volatile
        private var instance: VeldetraPreferences? = null
        /**
         * Creates the instance on first call. The constructor reads AppInfo.instance.appContext,
         * so the context must be set before the first call.
         */
        fun getInstance(): VeldetraPreferences {
            // Returns the stored instance when present; otherwise creates one, stores it, and
            // returns it.
            return instance ?: VeldetraPreferences().also { instance = it }
        }
    }
}
