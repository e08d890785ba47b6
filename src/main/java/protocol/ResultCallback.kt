/*
 * Result and error callbacks; HttpSender treats a response whose status equals success as
 * succeeded.
 */
package protocol

interface ResultCallback {
    fun onResult(json: Any)
    fun onError(json: Any, exc: Throwable?)

    companion object {
        const val success = "success"
        const val failure = "failure"
        const val error = "error"
    }
}
