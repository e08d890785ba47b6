/*
 * Checks that an event the server refuses as BAD_SDK_INPUT is sent once and answered once with
 * failure. After two more ping rounds it is gone from the queue.
 */
package io.veldetra

import io.veldetra.callback.listener.RequestQueueDatabase
import org.junit.Assert.assertEquals
import org.junit.Test

class BadInputTest : SdkTest() {
    @Test
    fun aRequestRefusedAsBadInputIsDroppedFromTheQueue() {
        launch()
        Veldetra.analytics().sendEvent("", callback())
        until { answers.isNotEmpty() }
        advance(5000)
        until { server.received("ping").isNotEmpty() }
        advance(5000)
        until { server.received("ping").size == 2 }

        assertEquals(listOf(false to "BAD_SDK_INPUT"), answers)
        assertEquals(0L, RequestQueueDatabase().getQueueSize())
        assertEquals(1, server.received("event").size)
    }
}
