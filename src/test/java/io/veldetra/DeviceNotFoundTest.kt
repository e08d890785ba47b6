/*
 * Swaps in a server that knows no device, on the same ports, and checks that the SDK calls init
 * again and pauses its pings.
 */
package io.veldetra

import io.veldetra.push.PingRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.SdkServer
import java.net.URI

class DeviceNotFoundTest : SdkTest() {
    @Test
    fun aDeviceTheServerLostKeepsRecoveringWithPingsPaused() {
        launch()
        // a server that never saw the device takes over the same addresses
        server.stop()
        server = SdkServer(CLIENT_ID, CLIENT_SECRET).start(URI(server.httpBase()).port, URI(server.socketUrl()).port)
        advance(5000)
        until { server.received("init").size >= 2 }

        assertTrue(PingRequest.paused)
        // Only one ping reaches the new server, and the next 5 seconds add none.
        assertEquals(1, server.received("ping").size)
        advance(5000)
        assertEquals(1, server.received("ping").size)
    }
}
