/*
 * Checks that once firstOpen is refused for an unknown client id, later events, pings and
 * initialize calls send nothing and no callback answers, even after 30 s of advanced clock.
 */
package io.veldetra

import org.junit.Assert.assertEquals
import org.junit.Test

class NotPermittedTest : SdkTest() {
    @Test
    fun anUnknownClientStopsAllLaterRequests() {
        Veldetra.initialize("client-9", CLIENT_SECRET, callback())
        until { server.received("firstOpen").isNotEmpty() }
        Thread.sleep(200)
        Veldetra.analytics().sendEvent("e", callback())
        Veldetra.initialize("client-9", CLIENT_SECRET, callback())
        for (i in 1..3) advance(10_000)
        Thread.sleep(200)

        assertEquals(1, server.received("firstOpen").size)
        for (endpoint in listOf("event", "ping", "init"))
            assertEquals(endpoint, 0, server.received(endpoint).size)
        assertEquals(emptyList<Any>(), answers)
    }
}
