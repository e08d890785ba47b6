/*
 * Connects to the Play Install Referrer service on a Timer thread, reads the referrer with its
 * click and install-begin timestamps, and passes them to the given ProgressListener. The
 * constructor schedules the first connect at once. onInstallReferrerSetupFinished then reads the
 * details, asks for a retry, or closes the client and cancels the timer. Retries go through
 * scheduleRetry, 3000 ms apart, and at most two are allowed. installReferrerRead stops further
 * attempts once a read has succeeded.
 */
package io.veldetra.install.referrer

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.huawei.hms.framework.common.Logger
import io.veldetra.reset.Reflection
import io.veldetra.utils.AppInfo
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class InstallReferrerFetcher(private val referrerCallback: ProgressListener) :
    InstallReferrerStateListener {

    /**
     * One background thread runs every connect. After cancel its thread ends, and any later
     * schedule call throws IllegalStateException.
     */
    private val retryTimer: Timer = Timer()
    private var referrerClient: InstallReferrerClient? = null
    private var retryCount = 0
    /**
     * Set only after the callback has received the referrer. connect and scheduleRetry check it so
     * that no attempt follows a successful read.
     */
    private val installReferrerRead = AtomicBoolean(false)

    init {
        retryTimer.schedule(object : TimerTask() {
            override fun run() {
                connect()
            }
        }, 0)
        // The first connect does not count against the retry limit.
        retryCount = 0
    }

    /**
     * Drops the client even when endConnection throws, so the next connect builds a fresh one.
     */
    private fun closeReferrerClient() {
        if (referrerClient == null) {
            return
        }

        try {
            referrerClient!!.endConnection()
            Logger.d(TAG, "Install Referrer API connection closed")
        } catch (e: Exception) {
            Logger.d(TAG,
                    "closeReferrerClient error " + e.message + "thrown by " + e.javaClass.canonicalName)
        }

        referrerClient = null
    }

    private fun scheduleRetry() {
        if (installReferrerRead.get()) {
            Logger.d(TAG,
                "Install referrer has already been read")
            closeReferrerClient()
            return
        }

        // With a limit of 2, retryCount 0 and 1 pass and schedule retries 1 and 2. At retryCount 2
        // the timer is cancelled instead.
        if (retryCount + 1 > MAX_INSTALL_REFERRER_RETRIES) {
            Logger.d(TAG, "Limit number of retry of " + MAX_INSTALL_REFERRER_RETRIES + " for install referrer surpassed")
            retryTimer.cancel()
            return
        }

        retryCount++
        Logger.d(TAG, "Retry number " + retryCount + " to connect to install referrer API")

        retryTimer.schedule(object : TimerTask() {
            override fun run() {
                connect()
            }
        }, RETRY_WAIT_TIME.toLong())
    }

    /**
     * Restarts an existing client through a reflective startConnection call. If that throws, or no
     * client exists, it closes any client and, unless the referrer is already read, builds a new
     * one with this object as its listener.
     */
    fun connect() {
        try {
            if (referrerClient != null) {
                Reflection.invokeInstance(referrerClient!!, "startConnection", null)
                return
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Call to Play startConnection error: " + e.message, e)
            // Close the client and let the code below try again
        }

        closeReferrerClient()

        if (installReferrerRead.get()) {
            Logger.d(TAG, "Install referrer has already been read")
            return
        }

        try {
            referrerClient = InstallReferrerClient
                    .newBuilder(AppInfo.instance.appContext)
                    .build()
            referrerClient!!.startConnection(this)
        } catch (e: Exception) {
            Logger.e(TAG, "startConnection error (" + e.message + ")" +
                    " thrown by (" + e.javaClass.canonicalName + ")",
                e)
        }

    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        var doRetry = false

        when (responseCode) {
            // A RemoteException while reading leads to a retry. Any other exception ends all
            // attempts, because doRetry stays false.
            InstallReferrerClient.InstallReferrerResponse.OK -> try {
                if (referrerClient == null) {
                    referrerClient = InstallReferrerClient
                            .newBuilder(AppInfo.instance.appContext)
                            .build()
                }

                val reDetails = referrerClient!!.installReferrer
                val referrerUrl = reDetails.installReferrer
                val referrerClickTime = reDetails.referrerClickTimestampSeconds
                val appInstallTime = reDetails.installBeginTimestampSeconds

                referrerCallback.onProgress(referrerUrl, referrerClickTime, appInstallTime)

                // Marked as read only after onProgress returns. If the callback throws, the
                // generic catch ends attempts without setting this flag.
                installReferrerRead.set(true)
                Logger.d(TAG, "Install Referrer read successfully. Closing connection")

            } catch (e: RemoteException) {
                Logger.e(TAG, "Couldn't get install referrer from client (" + e.message + "). Retrying...", e)
                doRetry = true
            } catch (e: Exception) {
                Logger.e(TAG, "Install referrer client is null for unknown reason.", e)
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> Logger.d(TAG, "Install Referrer API not supported by the installed Play Store app. Closing connection")
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                Logger.d(TAG, "Could not initiate connection to the Install Referrer service. Retrying...")
                doRetry = true
            }
            -1 -> {
                Logger.d(TAG, "Play Store service is not connected now. Retrying ...")
                doRetry = true
            }
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                Logger.d(TAG, "Install Referrer API general errors caused by incorrect usage. Retrying...")
                doRetry = true
            }
            else -> Logger.d(TAG, "Unexpected response code of install referrer response: " + responseCode + ". Closing connection")
        }

        // A retry keeps the client so that connect can restart it. Every other outcome, including
        // success, closes it and stops the timer.
        if (doRetry) {
            scheduleRetry()
        } else {
            closeReferrerClient()
            // no more connect attempts: the timer's thread ends
            retryTimer.cancel()
        }
    }

    /**
     * Uses the same retry budget as failed setups. It only closes the client when the referrer was
     * already read.
     */
    override fun onInstallReferrerServiceDisconnected() {
        Logger.d(TAG, "Connection to install referrer service was lost. Retrying ...")
        scheduleRetry()
    }

    companion object {

        private val TAG = InstallReferrerFetcher::class.java.name

        private const val ONE_SECOND = 1000
        private const val MAX_INSTALL_REFERRER_RETRIES = 2
        /**
         * Wait in milliseconds between a failure and the next connect.
         */
        private const val RETRY_WAIT_TIME = 3 * ONE_SECOND
    }
}
