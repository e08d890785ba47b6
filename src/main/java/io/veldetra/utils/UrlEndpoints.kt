/*
 * Maps a request type to its endpoint path, unchanged.
 */
package io.veldetra.utils

object UrlEndpoints {
    /**
     * Each request type is sent to the endpoint of the same name, "init" to "init".
     */
    fun endpointFor(type: String): String = type
}
