/*
 * Reports whether Google Play Services can be used on this device. Both an up-to-date install and
 * one that only needs an update count as usable. Every other availability code, or a missing
 * library, yields false after an info log.
 */
package io.veldetra.gms

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.veldetra.utils.AppInfo
import io.veldetra.utils.log.VeldetraLog

object GooglePlayServicesCheck {
    private val TAG = GooglePlayServicesCheck::class.java.name
    fun isSupported(): Boolean {
        try {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(AppInfo.instance.applicationContext)
            // A device that only needs a Play Services update still counts as supported
            return if (resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                true
            } else {
                VeldetraLog.info(TAG, "This device is not supported, but google api is available")
                false
            }
        } catch (e: NoClassDefFoundError) {
            VeldetraLog.info(TAG, "This device is not supported and google api is not available")
            return false
        }
    }
}
