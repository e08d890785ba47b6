/*
 * Checks the queue's limit and removal: one row past DB_MAX_ROW, the oldest is gone; a removed id
 * reads back as "{}", and a kept one as a JSON object with its type.
 */
package io.veldetra.callback.listener

import io.veldetra.Veldetra
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestQueueDatabaseTest {
    @Test
    fun theQueueKeepsTheNewestRowsUpToItsLimitAndRemovesByRequestId() {
        Veldetra.setContext(RuntimeEnvironment.getApplication())
        val queue = RequestQueueDatabase()
        // Trimming before each insert means insert DB_MAX_ROW + 1 finds the queue full and first
        // drops row 1, so row 2 leads.
        for (i in 1..RequestQueueDatabase.DB_MAX_ROW + 1) {
            queue.trimQueue()
            queue.enqueue("{\"n\":$i}", "POST", "event", "id-$i", "$i", null)
        }
        assertEquals(RequestQueueDatabase.DB_MAX_ROW.toLong(), queue.getQueueSize())
        assertEquals("{\"n\":2}", queue.getAllRequests(null)!!.getJSONObject(0).getString("params"))

        queue.removeRequest("id-2", null)
        assertEquals("{}", queue.getRequest("id-2"))
        assertEquals("event", org.json.JSONObject(queue.getRequest("id-3")).getString("type"))
    }
}
