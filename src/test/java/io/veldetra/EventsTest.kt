/*
 * Sends one event before first open has answered, then three that carry a JSONObject, a Map and a
 * Bundle. It checks every answer and the body the server stored for each.
 */
package io.veldetra

import android.os.Bundle
import io.veldetra.callback.listener.RequestQueueDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class EventsTest : SdkTest() {
    @Test
    fun eventsAreQueuedSentAnsweredAndRemoved() {
        Veldetra.initialize(CLIENT_ID, CLIENT_SECRET, callback())
        // sent before first open has answered: it waits in the queue
        Veldetra.analytics().sendEvent("early", callback())
        // The first answer is initialize's; the early event is still waiting in the queue.
        until { answers.size == 1 }
        assertEquals(true to "", answers[0])

        val analytics = Veldetra.analytics()
        analytics.sendEvent("json", JSONObject().put("a", 1), callback())
        analytics.sendEvent("map", hashMapOf<String, Any>("b" to "two"), callback())
        analytics.sendEvent("bundle", Bundle().apply { putBoolean("c", true) }, callback())
        until { answers.size == 4 }
        advance(5000)
        // Five answers means initialize plus the four events, and the test also waits until the
        // queue is empty.
        until { answers.size == 5 && RequestQueueDatabase().getQueueSize() == 0L }
        advance(5000)

        assertEquals(List(5) { true to "" }, answers)
        val deviceId = server.received("firstOpen")[0].getJSONObject("device").getString("id")
        val events = server.device(deviceId).getJSONArray("events")
        val bodies = (0 until events.length()).map { events.getJSONObject(it) }
            .associate { it.getString("eventId") to it.optString("body", "none") }
        // An event sent without properties has no stored body, which optString reports as "none".
        assertEquals(mapOf("early" to "none", "json" to "{\"a\":1}", "map" to "{\"b\":\"two\"}",
            "bundle" to "{\"c\":true}"), bodies)
    }
}
