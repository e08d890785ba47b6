/*
 * Reads the active network through ConnectivityManager and reports whether it is connected and of
 * what kind. AppInfo's context must be set first, because activeNetwork dereferences it.
 */
package io.veldetra.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

@Suppress("DEPRECATION")
object NetworkUtils {
    @SuppressLint("MissingPermission")
    private fun activeNetwork(): NetworkInfo? {
        val manager = AppInfo.instance.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo
    }

    fun isNetworkConnected(): Boolean = activeNetwork()?.isConnected == true

    /**
     * "wifi", "mobile" and so on, or "none" with no connection.
     */
    fun getNetworkType(): String {
        val network = activeNetwork()
        // typeName is lowercased, so "WIFI" becomes "wifi"; a connected network with no name gives
        // "".
        return if (network?.isConnected == true) network.typeName.orEmpty().lowercase() else "none"
    }
}
