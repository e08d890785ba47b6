/*
 * Holds the app's install referrer. fetchReferrer returns the decrypted value from preferences
 * when one is stored, or else starts an InstallReferrerFetcher whose CacheReferrerCallback saves
 * and publishes the value later. In liveData the empty string means not yet known, and
 * "UNSUPPORTED" means Play services are missing or the fetch threw. observeReferrer gives a caller
 * the first known value, or the empty string after 30 seconds.
 */
package io.veldetra.install.referrer

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.gms.GooglePlayServicesCheck
import io.veldetra.utils.crypto.StringEncryptor
import io.veldetra.utils.log.VeldetraLog

object ReferrerCache {

    private val TAG = ReferrerCache::class.java.name
    /**
     * Runs on the main thread, where LiveData's observers are removed, and carries the
     * observeReferrer timeouts.
     */
    private val handler: Handler = Handler (Looper.getMainLooper())

    internal val liveData: MutableLiveData<String> = MutableLiveData()

    /**
     * Posted, so the empty value reaches the main thread later. Observers treat empty as still
     * pending.
     */
    init {
        liveData.postValue("")
    }

    /**
     * The fetch runs on the fetcher's timer thread, so this usually returns the empty string, not
     * the new referrer.
     */
    private fun getCurrentValue(): String {
        InstallReferrerFetcher(CacheReferrerCallback())
        return liveData.value ?: ""
    }

    internal fun isReferrerCached(): Boolean {
        return VeldetraPreferences.getInstance().hasInstallReferrerData()
    }

    internal fun readClickTimestamp(): Long {
        try {
            return VeldetraPreferences.getInstance().installReferrerClickTs
        } catch (e: NumberFormatException) {
            VeldetraLog.errorWithThrowable(TAG,
                "Exception happen to get ReferrerClickTimestampSeconds", e)
        }
        // A stored value that fails to parse reads as 0. CacheReferrerCallback then sees a
        // mismatch unless 0 was received.
        return 0
    }

    internal fun readInstallTimestamp(): Long {

        try {
            return VeldetraPreferences.getInstance().installReferrerBeginTs
        } catch (e: NumberFormatException) {
            VeldetraLog.errorWithThrowable(TAG,
                "Exception happen to get InstallBeginTimestampSeconds", e)
        }
        return 0
    }

    internal fun readReferrerValue(): String? {
        val install = VeldetraPreferences.getInstance().installReferrer
        return StringEncryptor.decrypt(install)
    }

    fun getHandler(): Handler {
        return handler
    }

    fun fetchReferrer(): String {
        if (GooglePlayServicesCheck.isSupported()) {
            return try {
                if (isReferrerCached())
                    liveData.postValue(readReferrerValue()?:"")
                else
                    return getCurrentValue()

                return readReferrerValue() ?: ""
            } catch (error: Throwable) {
                // Observers turn UNSUPPORTED into an empty result.
                liveData.postValue("UNSUPPORTED")
                VeldetraLog.errorUnchecked(TAG, "Error getting install referrer.")
                ""
            }
        } else {
            liveData.postValue("UNSUPPORTED")
            return ""
        }
    }

    fun observeReferrer(actionOnValue:(String)->Unit) {
        val changeObserver = ReferrerChangeObserver(actionOnValue)
        // postDelayed sends a message with what 0, which is what ReferrerChangeObserver's
        // removeMessages(0) clears.
        handler.postDelayed(ReferrerTimeoutTask(actionOnValue, changeObserver),30000)
        // observeForever must be called on the main thread; retries and recovery call from others
        Handler(Looper.getMainLooper()).post { liveData.observeForever(changeObserver) }
    }

}
