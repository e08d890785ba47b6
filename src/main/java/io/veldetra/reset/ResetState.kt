package io.veldetra.reset

import io.veldetra.SdkConfig
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.utils.ByteStringUtils

object ResetState {
    var resetting = false
    var notPermitted = false

    // Clears the stored session state once the configured key no longer matches the stored one
    fun reset() {
        if (hasConfigChanged()) {
            // The new hash is stored first, so a second reset() call finds no change and leaves
            // the session alone.
            storeConfigHash()
            VeldetraPreferences.getInstance().setUserId("")
            VeldetraPreferences.getInstance().setFirstOpen(true)
            // With first open marked unsent, recovery takes the first-open branch again.
            VeldetraPreferences.getInstance().setFirstOpenCalled(false)
            ResponseHandler.setInitialized(false)
        }
    }

    /**
     * True whenever the stored config hash differs from clientId plus clientSecret rotated by 18,
     * the same value storeConfigHash writes.
     */
    private fun hasConfigChanged(): Boolean {
        var id = SdkConfig.clientId
        id += SdkConfig.clientSecret
        id = ByteStringUtils.rotate(id, 18)
        return VeldetraPreferences.getInstance().configHash != id
    }

    private fun storeConfigHash() {
        var id = SdkConfig.clientId
        id += SdkConfig.clientSecret
        id = ByteStringUtils.rotate(id, 18)
        VeldetraPreferences.getInstance().setConfigHash(id)
    }
}
