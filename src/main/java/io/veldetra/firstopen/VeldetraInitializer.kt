/*
 * Registers the app with the backend. init builds a JSON body of device, app and push details plus
 * the client credentials, and posts it as the "init" request through RequestManager.
 * handleResponse routes the reply to onSuccess or onFailure. Both report to the stored
 * ResultCallback first, then answer the stored Callback once on the main thread and clear it.
 * ResponseHandler holds the shared initialized, enabled and retry-count state. A failure disables
 * ResponseHandler and schedules another init on an operation thread after
 * ResponseHandler.retryDelay milliseconds, counting each retry.
 */
package io.veldetra.firstopen

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.SdkConfig
import io.veldetra.RequestManager
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.callback.request.os.OsType
import io.veldetra.reset.ThreadProvider
import io.veldetra.thread.adid.AdvertisingIdHelper
import io.veldetra.utils.AppInfo
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.NetworkUtils
import io.veldetra.utils.BuildEnvironment
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import io.veldetra.utils.device.DateUtils
import io.veldetra.utils.device.DeviceInfo
import org.json.JSONObject
import protocol.ResultCallback
import sdk.http.HttpMethod

object VeldetraInitializer {
    /**
     * Builds the body in two stages, each in its own try block. If filling the device object
     * fails, the error is logged and the device fields gathered so far are still sent. If the top
     * level fails, the result stays an empty string, and init posts that.
     */
    private fun buildInitJson(): String {
        val json: JSONObject = JSONObject()

        val device: JSONObject = JSONObject()

        val pushToken : String = VeldetraPreferences.getInstance().pushId

        try {
            device.put("id", UniqueIdProvider.getHuid())
            device.put("launchCount", VeldetraPreferences.getInstance().launchCount)
            device.put("launchedAt", SdkConfig.launchedAt)
            device.put("connection", NetworkUtils.getNetworkType())
            device.put("sdkVersion", BuildEnvironment.sdkVersion)
            device.put("appVersion", AppInfo.instance.versionName)
            device.put("osVersion", DeviceInfo.getOsVersion())
            device.put("timezone", DateUtils.timeZoneOffsetMinutes())
            device.put("osBuild", DeviceInfo.getOsBuildId())
            device.put("locale", DeviceInfo.getLocale())
            device.put("appBundleId", AppInfo.instance.packageName)
            device.put("signKey", AppInfo.instance.signatureHash)
            device.put("deviceLock", "00")
            device.put("isProduction", BuildEnvironment.instance.isProductionMode)
            device.put("deviceManufacturer", DeviceInfo.getDeviceManufacturer())
            device.put("osName", OsType.ANDROID.value)
            device.put("deviceModel", DeviceInfo.getDeviceModel())
            // The push token is added only when the stored one is non-empty, so the key is missing
            // rather than blank until a token exists.
            if (pushToken != "") {
                device.put("pushToken",pushToken)
            }
            device.put("pushType", DeviceInfo.getPushProvider().pushType)
            device.put("pushPermission", DeviceInfo.getPushPermission())
            device.put("adId", AdvertisingIdHelper.instance.advertisingId)
            device.put("androidId", DeviceInfo.getAndroidId())

        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "" + e.message, e)
        }

        var result = ""
        try {
            json.put("requestId", UniqueIdProvider.randomUuid())
            json.put("cbkId", "adasdasd")
            json.put("clientId", SdkConfig.clientId)
            json.put("clientSecret", SdkConfig.clientSecret)
            json.put("device", device)
            result = json.toString()
        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "" + e.message, e)
        }
        return result
    }

    /**
     * Each call replaces the stored listener, and the callback unless it passes none (session
     * recovery), so the app's callback still waiting for its answer gets it.
     */
    fun init(listener: ResultCallback?, callback: Callback?) {
        this.callback = callback ?: this.callback
        initListener = listener
        VeldetraLog.debugUnchecked(TAG, "Init called.")
        // The body is rebuilt on every call, so each retry sends a fresh requestId and the current
        // launch count and push token.
        RequestManager.sendRequest(HttpMethod.POST, initReqType, buildInitJson())
    }

    fun handleResponse(success: Boolean, responseValue: Any) {
        if (success) {
            onSuccess(responseValue)
        } else {
            onFailure(responseValue)
        }
    }

    fun onSuccess(responseValue: Any) {

        VeldetraLog.debugUnchecked(TAG, "Veldetra initialized successfully.")
        // The initialized flag is set before any listener is told, so whatever the listener or
        // callback does next sees the SDK as initialized.
        ResponseHandler.setInitialized(true)
        initListener?.onResult(responseValue)
        // The app callback runs on the main thread and is cleared afterwards, so a later init
        // response does not reach it a second time.
        Handler(Looper.getMainLooper()).post {
            callback?.onResponse(true, "")

            callback = null
        }
        ResponseHandler.handleResponse(responseValue, initReqType)
    }

    fun onFailure(responseValue: Any) {
        // Enabled stays false from the first failure until the scheduled retry fires. Any failure
        // that arrives in that window returns here instead of scheduling an extra retry.
        if (!ResponseHandler.getEnabled()) return
        ResponseHandler.setEnabled(false)
        ResponseHandler.setInitialized(false)
        initListener?.onError(responseValue, null)
        // The error text is pulled from the response on the calling thread and captured by the
        // posted block.
        val errorString = JsonUtils.getValueOfKey(responseValue.toString(), "errorString")
        Handler(Looper.getMainLooper()).post {
            callback?.onResponse(false, errorString)

            callback = null
        }
        VeldetraLog.debug(TAG, "Retry No." + ResponseHandler.getRetryCount())
        // Retry the init request after 10 seconds on the operation thread
        handler.postDelayed({
            ResponseHandler.setEnabled(true)
            ResponseHandler.setRetryCount(ResponseHandler.getRetryCount() + 1)
            init(initListener, callback) }, ResponseHandler.retryDelay.toLong())
    }

    private val TAG: String = VeldetraInitializer::class.java.name
    const val initReqType = "init"
    private var initListener: ResultCallback? = null
    var callback: Callback? = null
    /**
     * Lazy, so no operation thread is requested until the first retry is scheduled. Later retries
     * reuse the same looper.
     */
    private val handler by lazy { Handler(ThreadProvider.instance.newOperationThread().looper) }
}
