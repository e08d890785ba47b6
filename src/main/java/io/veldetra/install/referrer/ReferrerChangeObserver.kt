/*
 * Waits until liveData holds a non-empty value. It then cancels the pending timeout, passes the
 * value to the action (or the empty string for UNSUPPORTED) and unregisters itself.
 */
package io.veldetra.install.referrer

import androidx.lifecycle.Observer

class ReferrerChangeObserver(private val actionOnValue: (String) -> Unit) :
    Observer<String> {
    override fun onChanged(value: String) {
        if (ReferrerCache.liveData.value != "") {
            // cancel the pending timeout
            ReferrerCache.getHandler().removeMessages(0)
            if (ReferrerCache.liveData.value != "UNSUPPORTED")
                actionOnValue(value)
            else
                actionOnValue("")
            ReferrerCache.liveData.removeObserver(this)
        }
    }
}
