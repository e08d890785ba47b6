package io.veldetra

import io.veldetra.callback.listener.VeldetraPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FirstLaunchTest : SdkTest() {
    @Test
    fun firstOpenStoresTheSessionAndStartsPings() {
        Veldetra.kdsEpyt("flutter")
        Veldetra.setDefaultTracker("tracker-7")
        assertEquals(true to "", launch())

        val device = server.received("firstOpen").single().getJSONObject("device")
        assertEquals(1, device.getInt("launchCount"))
        assertEquals("flutter", device.getString("sdkType"))
        assertEquals("tracker-7", device.getString("defaultTracker"))
        // no Play services here: first open goes without a referrer
        assertFalse(device.has("referrer"))
        val sessionId = VeldetraPreferences.getInstance().sessionId
        val launch = server.device(device.getString("id")).getJSONArray("launches").getJSONObject(0)
        assertEquals(launch.getString("sessionId"), sessionId)

        advance(5000)
        until { server.received("ping").isNotEmpty() }
        assertEquals(sessionId, server.received("ping").first().getString("sessionId"))
    }
}
