/*
 * Checks what the first launch sends to firstOpen and keeps: the sdkType given through kdsEpyt,
 * the default tracker, a launch count of 1, a UTC launch time, and a session id that the stored
 * launch and the pings share. It then counts the ping and operation threads after 5 pings and
 * after 9, and the two counts must match.
 */
package io.veldetra

import io.veldetra.callback.listener.VeldetraPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.util.TimeZone

class FirstLaunchTest : SdkTest() {
    @Test
    fun firstOpenStoresTheSessionAndStartsPings() {
        Veldetra.kdsEpyt("flutter")
        Veldetra.setDefaultTracker("tracker-7")
        // A zone 5 hours off UTC: a launchedAt written in local time would fall outside the
        // one-hour check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        assertEquals(true to "", launch())

        val device = server.received("firstOpen").single().getJSONObject("device")
        assertEquals(1, device.getInt("launchCount"))
        assertEquals("flutter", device.getString("sdkType"))
        assertEquals("tracker-7", device.getString("defaultTracker"))
        // no Play services here: first open goes without a referrer
        assertFalse(device.has("referrer"))
        // UTC, as its Z says, whatever the device's zone
        val launchedAt = Instant.parse(device.getString("launchedAt"))
        assertTrue(Duration.between(launchedAt, Instant.now()).abs() < Duration.ofHours(1))
        val sessionId = VeldetraPreferences.getInstance().sessionId
        val launch = server.device(device.getString("id")).getJSONArray("launches").getJSONObject(0)
        assertEquals(launch.getString("sessionId"), sessionId)

        advance(5000)
        until { server.received("ping").isNotEmpty() }
        assertEquals(sessionId, server.received("ping").first().getString("sessionId"))

        // later pings and queue passes start no more threads
        fun pings(upTo: Int) = (server.received("ping").size + 1..upTo).forEach {
            advance(5000)
            until { server.received("ping").size >= it }
        }
        // Counts the live threads named pingThread or operationThread.
        fun threads() = Thread.getAllStackTraces().keys.count { it.name == "pingThread" || it.name == "operationThread" }
        pings(5)
        val threads = threads()
        pings(9)
        assertEquals(threads, threads())
    }
}
