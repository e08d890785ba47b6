/*
 * Checks that initialize with another client's credentials clears the stored user id at once and
 * sends firstOpen with the new client id, never init.
 */
package io.veldetra

import io.veldetra.callback.listener.VeldetraPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class NewCredentialsTest : SdkTest() {
    @Test
    fun otherCredentialsClearTheUserAndSendFirstOpenAgain() {
        // Registers the second client, so the server accepts its firstOpen.
        server.client("client-2", "secret-2")
        launch()
        Veldetra.user().login("user-1", callback())
        until { VeldetraPreferences.getInstance().userId == "user-1" }

        Veldetra.initialize("client-2", "secret-2", callback())
        assertEquals("", VeldetraPreferences.getInstance().userId)
        until { server.received("firstOpen").size == 2 }
        assertEquals("client-2", server.received("firstOpen")[1].getString("clientId"))
        assertEquals(0, server.received("init").size)
    }
}
