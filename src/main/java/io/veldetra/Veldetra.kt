/*
 * Serves as the static entry point apps use to set logging, initialize the SDK and reach the user
 * and analytics actions. initialize stores the credentials in SdkConfig, fetches the install
 * referrer and registers lifecycle handling on the application context. It then counts the launch
 * and calls SdkConfig.start, which resets state and sends firstOpen or init. The flag set by
 * disableSdk is read through isSdkDisabled, which AnalyticsAction and SdkConfig.start check before
 * doing any work. user and analytics throw IllegalAccessException until initialize has run.
 */
package io.veldetra

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import io.veldetra.connection.LifecycleRegistrar
import io.veldetra.reset.ResetState
import io.veldetra.install.referrer.ReferrerCache
import io.veldetra.utils.AppInfo
import io.veldetra.utils.log.VeldetraLog
import io.veldetra.utils.log.LogLevel
import io.veldetra.utils.device.DateUtils

@SuppressLint("StaticFieldLeak")
object Veldetra {
    /**
     * Kept only in this object's memory and false by default.
     */
    private var disableSdk: Boolean = false
    private val TAG = Veldetra::class.java.name
    internal var defaultTracker: String = ""
    /**
     * Set by initialize and never cleared; user and analytics check it.
     */
    private var setupCalled: Boolean = false

    @JvmStatic
    fun setLogLevel(logLevel: LogLevel) {
        VeldetraLog.setLevel(logLevel)
    }

    @JvmStatic
    fun lockLogging(lock: Boolean) {
        VeldetraLog.setLevelLocked(lock)
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun user(): UserAction {
        if (setupCalled)
            if (UserAction.getInstance() != null)
                return UserAction.getInstance()
            else
                throw  IllegalStateException("Veldetra is not initialized, Make sure to call Veldetra.setup() in onCreate() method of your Application class. Please check https://docs.example")
        else
            throw  IllegalAccessException("Veldetra is not initialized, Make sure to call Veldetra.setup() in onCreate() method of your Application class. Please check https://docs.example")
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun analytics(): AnalyticsAction {
        if (setupCalled)
            if (AnalyticsAction.getInstance() != null)
                return AnalyticsAction.getInstance()
            else
                throw  IllegalStateException("Veldetra is not initialized, Make sure to call Veldetra.setup() in onCreate() method of your Application class. Please check https://docs.example")
        else
            throw  IllegalAccessException("Veldetra is not initialized, Make sure to call Veldetra.setup() in onCreate() method of your Application class. Please check https://docs.example")
    }

    @JvmStatic
    fun initialize(clientId: String, clientSecret: String, callback: Callback?) {
        // Skipped while SdkConfig.start is inside ResetState.reset, so a call made during the
        // reset does nothing and stores no credentials.
        if (ResetState.resetting)
            return

        setupCalled = true
        SdkConfig.clientId = clientId
        SdkConfig.clientSecret = clientSecret
        ReferrerCache.fetchReferrer()
        // The cast throws unless AppInfo's applicationContext is an Application.
        LifecycleRegistrar.initialize(AppInfo.instance.applicationContext as Application)
        SdkConfig.incrementLaunchCount()
        SdkConfig.launchedAt = DateUtils.currentIsoTimestamp()

        // The credentials, launch count and launchedAt are all set before start sends firstOpen or
        // init.
        perform().start(callback)
    }

    @JvmStatic
    fun setDefaultTracker(id: String) {
        defaultTracker = id
    }

    // Sets the SDK type sent by the SDK.
    @JvmStatic
    fun kdsEpyt(t: String) {
        SdkConfig.sdkType = t
    }

    @JvmStatic
    fun disableSdk(disableSdk: Boolean) {
        this.disableSdk = disableSdk
        if(disableSdk)
            VeldetraLog.debugUnchecked(TAG, "Veldetra has been disabled.")
    }

    @JvmStatic
    fun isSdkDisabled(): Boolean {
        // Logs on every call while disabled, because each guarded entry point calls this method.
        if(disableSdk)
            VeldetraLog.debugUnchecked(TAG, "Veldetra has been disabled by calling setDisableSdk(boolean) method.")
        return disableSdk
    }

    @JvmStatic
    fun setContext(context: Context) {
        AppInfo.instance.appContext = context
    }

    internal fun perform(): SdkConfig {
        return if (SdkConfig.getInstance() != null) {
            SdkConfig.getInstance()
        } else {
            throw IllegalStateException("Veldetra is not initialized, Make sure to call Veldetra.setup() in onCreate() method of your Application class. Please check https://docs.example")
        }
    }
}
