/*
 * Restarts the server so it forgets the session, then checks that the ping refused for the old id
 * leads the SDK to call init, store a new session id and ping with that one.
 */
package io.veldetra

import io.veldetra.callback.listener.VeldetraPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.net.URI

class SessionNotFoundTest : SdkTest() {
    @Test
    fun aSessionTheServerForgotIsRecoveredByInit() {
        launch()
        val before = VeldetraPreferences.getInstance().sessionId
        server.stop()
        // Same ports as before; a start clears the sessions but keeps the known devices, so init
        // for this device can succeed.
        server.start(URI(server.httpBase()).port, URI(server.socketUrl()).port)
        advance(5000)
        until { server.received("init").isNotEmpty() }
        until { VeldetraPreferences.getInstance().sessionId != before }
        val after = VeldetraPreferences.getInstance().sessionId
        advance(5000)
        until { server.received("ping").any { it.getString("sessionId") == after } }

        assertNotEquals(before, after)
        assertEquals(before, server.received("ping").first().getString("sessionId"))
    }
}
