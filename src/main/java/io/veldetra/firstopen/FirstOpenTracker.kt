/*
 * Sends the SDK's first-open request and handles its answer with a retry loop. sendFirstOpen waits
 * for the install referrer, builds the JSON body through buildPayload and posts it via
 * RequestManager. Responses come back through ResponseHandler.dispatch into dispatchResponse,
 * which calls handleSuccess or handleFailure. The body is cached in preferences until a success
 * clears it, so a retry resends the same body, including its requestId. State about
 * initialization, the retry count and whether a retry is pending lives in ResponseHandler and is
 * shared with this object.
 */
package io.veldetra.firstopen

import android.os.Handler
import android.os.Looper
import io.veldetra.Callback
import io.veldetra.Veldetra
import io.veldetra.RequestManager
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.callback.request.os.OsType
import io.veldetra.SdkConfig
import io.veldetra.reset.ThreadProvider
import io.veldetra.thread.adid.AdvertisingIdHelper
import io.veldetra.install.referrer.ReferrerCache
import io.veldetra.utils.AppInfo
import io.veldetra.utils.BuildEnvironment
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.NetworkUtils
import io.veldetra.utils.device.DateUtils
import io.veldetra.utils.device.DeviceInfo
import protocol.ResultCallback
import sdk.http.HttpMethod
import io.veldetra.utils.crypto.UniqueIdProvider
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONObject

object FirstOpenTracker {
    private val TAG = FirstOpenTracker::class.java.name
    /**
     * Set on each sendFirstOpen; receives the raw result or error before the callback is notified.
     */
    private var listener: ResultCallback? = null
    /**
     * One-shot app callback, cleared on the main thread right after it has been answered.
     */
    var callback: Callback? = null
    /**
     * Created on first use; delayed retries run on the looper of a new thread from ThreadProvider,
     * not on the main thread.
     */
    private val handler by lazy {
        Handler(ThreadProvider.instance.newOperationThread().looper)
    }

    //on first open request
    const val firstOpenReqType = "firstOpen"

    /**
     * Returns the cached body when one is stored, so referrer and device fields from the first
     * build are reused on later calls. An exception in the device block leaves the remaining
     * device fields out, but the body is still built and cached. Only a failure in the outer block
     * returns an empty string, and nothing is cached then.
     */
    private fun buildPayload(ref: String): String {
        if (VeldetraPreferences.getInstance().firstOpenPayload != ""){
            return VeldetraPreferences.getInstance().firstOpenPayload
        }

        val jsonObject = JSONObject()
        val deviceObject = JSONObject()
        val pushToken = VeldetraPreferences.getInstance().pushId

        try {
            deviceObject.put("id", UniqueIdProvider.getHuid())
            deviceObject.put("launchCount", VeldetraPreferences.getInstance().launchCount)
            deviceObject.put("launchedAt", SdkConfig.launchedAt)
            deviceObject.put("installedAt", VeldetraPreferences.getInstance().installDate)
            deviceObject.put("connection", NetworkUtils.getNetworkType())
            deviceObject.put("sdkVersion", BuildEnvironment.sdkVersion)
            deviceObject.put("appVersion", AppInfo.instance.getVersionName())
            deviceObject.put("osVersion", DeviceInfo.getOsVersion())
            deviceObject.put("timezone", DateUtils.timeZoneOffsetMinutes())
            deviceObject.put("osBuild", DeviceInfo.getOsBuildId())
            deviceObject.put("locale", DeviceInfo.getLocale())
            deviceObject.put("appBundleId", AppInfo.instance.getPackageName())
            deviceObject.put("signKey", AppInfo.instance.getSignatureHash())
            deviceObject.put("deviceLock", DeviceInfo.getDetectionCode())
            // An empty referrer, push token or default tracker leaves its key out rather than
            // sending an empty value.
            if (ref != "") {
                deviceObject.put("referrer", ref)
            }
            deviceObject.put("isProduction", BuildEnvironment.instance.isProductionMode)
            deviceObject.put("deviceManufacturer", DeviceInfo.getDeviceManufacturer())
            deviceObject.put("osName",OsType.ANDROID.getValue())
            deviceObject.put("osType", OsType.ANDROID.getValue())
            deviceObject.put("sdkType", SdkConfig.sdkType)
            deviceObject.put("deviceModel", DeviceInfo.getDeviceModel())
            deviceObject.put("deviceType", DeviceInfo.getDeviceType().getValue())

            if (pushToken != "") {
                deviceObject.put("pushToken", pushToken)
            }

            deviceObject.put("pushType", DeviceInfo.getPushProvider().pushType)
            deviceObject.put("pushPermission", DeviceInfo.getPushPermission())
            deviceObject.put("adId", AdvertisingIdHelper.instance.getAdvertisingId())
            deviceObject.put("androidId", DeviceInfo.getAndroidId())
            deviceObject.put("installSource", AppInfo.instance.getInstallerPackageName())

            if (Veldetra.defaultTracker != "") {
                deviceObject.put("defaultTracker", Veldetra.defaultTracker)
            }

            deviceObject.put("screenResolution", DeviceInfo.getScreenResolution())

        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
        }

        try {
            jsonObject.put("requestId", UniqueIdProvider.randomUuid())
            jsonObject.put("cbkId", "YOUR_CBK_ID")
            jsonObject.put("clientId", SdkConfig.clientId)
            jsonObject.put("clientSecret", SdkConfig.clientSecret)
            jsonObject.put("device", deviceObject)
            // Cached before returning, so a retry after a failure sends this exact string.
            VeldetraPreferences.getInstance().setFirstOpenPayload(jsonObject.toString())

        } catch (e: Exception) {
            VeldetraLog.reportException(TAG, "${e.message}", e)
            return ""
        }
        return jsonObject.toString()
    }


    /**
     * Reached from ResponseHandler.dispatch only while first open has not yet succeeded; status
     * true means success.
     */
    @JvmStatic
    fun dispatchResponse(status: Boolean, response: Any) {
        if (status) {
            handleSuccess(response)
        } else {
            handleFailure(response)
        }
    }

    /**
     * Listener and callback are stored only after the referrer arrives. A response before then
     * reaches the previous ones. A call without a callback (session recovery) keeps the app's
     * callback that is still waiting for its answer.
     */
    fun sendFirstOpen(listener: ResultCallback?, callback: Callback?) {
        ReferrerCache.observeReferrer {
            this.callback = callback ?: this.callback

            this.listener = listener
            val firstOpenBody = buildPayload(it)
            VeldetraLog.debugUnchecked(TAG, "First open called.")
            RequestManager.sendRequest(HttpMethod.POST, firstOpenReqType, firstOpenBody)
        }

    }

    /**
     * Marking first open as called makes ResponseHandler.dispatch send all later responses to
     * VeldetraInitializer instead of here. Clearing the cached body makes any later first open
     * build a fresh one.
     */
    fun handleSuccess(response: Any) {
        VeldetraLog.debugUnchecked(TAG, "Veldetra initialized successfully.")
        VeldetraPreferences.getInstance().setFirstOpen(false)
        VeldetraPreferences.getInstance().setFirstOpenCalled(true)
        ResponseHandler.setInitialized(true)
        VeldetraPreferences.getInstance().setFirstOpenPayload("")

        // The listener runs on the thread that delivered the response, while the callback is
        // posted to the main thread and cleared there so it fires once.
        listener?.onResult(response)
        Handler(Looper.getMainLooper()).post {
            callback?.onResponse(true, "")
            callback = null
        }
        // Session id, ping interval, guest flag and user id are read from the same response after
        // the success flags are set.
        ResponseHandler.handleResponse(response, firstOpenReqType)
    }

    /**
     * The enabled flag keeps a second failure from scheduling another retry while one is pending.
     * It is cleared here and set again only when the delayed retry runs.
     */
    fun handleFailure(response: Any) {
        if (!ResponseHandler.getEnabled()) return
        ResponseHandler.setEnabled(false)
        ResponseHandler.setInitialized(false)
        listener?.onError(response,null)
        // Takes the errorString field from the response text, which is passed to the app callback
        // as the failure message.
        val errorMessage = JsonUtils.getValueOfKey(response.toString(), "errorString")

        Handler(Looper.getMainLooper()).post {
            callback?.onResponse(false, errorMessage)
            callback = null
        }
        VeldetraLog.debug(TAG, "First Open Retry No." + ResponseHandler.getRetryCount())
        // After retryDelay (10,000 ms) on the operation thread, the retry re-enables failure
        // handling, raises the count and resends. For example, a first failure logs Retry No. 1,
        // and the resend 10 s later runs with the count at 2.
        handler.postDelayed({
            ResponseHandler.setEnabled(true)
            ResponseHandler.setRetryCount(ResponseHandler.getRetryCount() + 1)

            // Goes back through the referrer observer, and buildPayload returns the cached body,
            // so the same request is sent again.
            sendFirstOpen(listener, callback)
        }, ResponseHandler.retryDelay.toLong())
    }
}
