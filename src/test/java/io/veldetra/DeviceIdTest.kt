/*
 * Checks that two launches report the same device id to firstOpen and to init, and that the
 * keystore then holds exactly one entry.
 */
package io.veldetra

import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.KeyStore

class DeviceIdTest : SdkTest() {
    @Test
    fun theDeviceIdComesFromTheKeystoreAndStaysTheSame() {
        launch()
        launch()

        val first = server.received("firstOpen").single().getJSONObject("device").getString("id")
        assertEquals(first, server.received("init").single().getJSONObject("device").getString("id"))
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertEquals(1, keyStore.size())
    }
}
