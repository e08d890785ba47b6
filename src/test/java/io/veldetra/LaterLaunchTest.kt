/*
 * Checks that a second initialize sends init rather than another firstOpen, with the client id and
 * launch count 2.
 */
package io.veldetra

import org.junit.Assert.assertEquals
import org.junit.Test

class LaterLaunchTest : SdkTest() {
    @Test
    fun aLaunchAfterFirstOpenSendsInitWithTheNextLaunchCount() {
        assertEquals(true to "", launch())
        assertEquals(true to "", launch())

        assertEquals(1, server.received("firstOpen").size)
        val init = server.received("init").single()
        assertEquals(CLIENT_ID, init.getString("clientId"))
        assertEquals(2, init.getJSONObject("device").getInt("launchCount"))
    }
}
