/*
 * Reports a request's outcome as a success flag with an optional message.
 */
package io.veldetra

interface Callback {
    fun onResponse(success: Boolean, message: String?)
}
