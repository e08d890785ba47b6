/*
 * Takes an install referrer result and does nothing when an equal referrer and equal timestamps
 * are already stored. Otherwise it publishes the referrer to ReferrerCache's LiveData and saves
 * it, encrypted, with both timestamps in VeldetraPreferences.
 */
package io.veldetra.install.referrer

import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.utils.crypto.StringEncryptor

internal class CacheReferrerCallback : ProgressListener {
    override fun onProgress(installReferrer: String?, clickTimestamp: Long,
                            installBeginTimestamp: Long) {

        if (installReferrer == null) {
            return
        }

        // Nothing changed, so neither the LiveData nor the stored values are touched, and
        // observers are not woken again.
        if (ReferrerCache.isReferrerCached() &&
                clickTimestamp == ReferrerCache.readClickTimestamp() &&
                installBeginTimestamp == ReferrerCache.readInstallTimestamp() &&
                installReferrer == ReferrerCache.readReferrerValue()
        ) {
            return
        }

        ReferrerCache.liveData.value = installReferrer

        VeldetraPreferences.getInstance().setInstallReferrer(StringEncryptor.encrypt(installReferrer))
        VeldetraPreferences.getInstance().setInstallReferrerClickTs(clickTimestamp)
        VeldetraPreferences.getInstance().setInstallReferrerBeginTs(installBeginTimestamp)
    }
}
