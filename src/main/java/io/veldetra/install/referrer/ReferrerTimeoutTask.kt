/*
 * Runs when no referrer arrived in time: it reports the empty string and detaches the waiting
 * observer.
 */
package io.veldetra.install.referrer

class ReferrerTimeoutTask(private val actionOnValue: (String) -> Unit,
                          private val changeObserver: ReferrerChangeObserver) : Runnable {
    override fun run() {
        actionOnValue.invoke("")
        ReferrerCache.liveData.removeObserver(changeObserver)
    }
}
