/*
 * Switches the SDK to the websocket after launch, then checks that an event goes over it wrapped
 * with type event and no init, and that the socket closes when the only activity stops and reopens
 * with a new one.
 */
package io.veldetra

import android.app.Activity
import android.preference.PreferenceManager
import io.veldetra.callback.listener.VeldetraPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import sdk.socket.SocketClient

class WebSocketTest : SdkTest() {
    private fun useWebSocket() {
        // The key is read from the private field transportSchemeKey, so the value lands under
        // whatever key that instance holds.
        val key = VeldetraPreferences::class.java.getDeclaredField("transportSchemeKey")
            .apply { isAccessible = true }.get(VeldetraPreferences.getInstance()) as String
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, "webSocket").commit()
    }

    private fun advanceUntil(condition: () -> Boolean) {
        // Each of up to 30 rounds advances 1000 ms and also sleeps 50 ms of real time; after that
        // the condition is handed to until.
        for (step in 1..30) {
            if (condition()) return
            advance(1000)
            Thread.sleep(50)
        }
        until(condition)
    }

    @Test
    fun requestsGoOverTheWebsocketWhichFollowsTheApp() {
        launch()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        useWebSocket()
        Veldetra.analytics().sendEvent("over-socket", callback())
        advanceUntil { answers.isNotEmpty() }

        assertEquals(listOf(true to ""), answers)
        val event = server.socketMessages().single { it.optString("type") == "event" }
        assertEquals("over-socket", event.getJSONObject("data").getString("eventId"))
        assertEquals(0, server.socketMessages().count { it.optString("type") == "init" })

        activity.pause().stop()
        until { SocketClient.isDisconnected }
        Robolectric.buildActivity(Activity::class.java).setup()
        until { SocketClient.isConnected }
    }
}
