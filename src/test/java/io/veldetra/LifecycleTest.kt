/*
 * Checks that pings stop once the only activity is stopped, and start again when another activity
 * starts.
 */
package io.veldetra

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LifecycleTest : SdkTest() {
    @Test
    fun pingsPauseInTheBackgroundAndResumeInTheForeground() {
        launch()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        advance(5000)
        until { server.received("ping").isNotEmpty() }

        // paused and resumed without a stop (a dialog on top): still one activity in the foreground
        activity.pause().resume()
        activity.pause().stop()
        // Lets the work set off by the stop settle before the ping count is taken.
        Thread.sleep(200)
        val pings = server.received("ping").size
        // 15 s spans three 5-second ping intervals, yet the count must stay the same.
        advance(15_000)
        Thread.sleep(200)
        assertEquals(pings, server.received("ping").size)

        Robolectric.buildActivity(Activity::class.java).setup()
        advance(5000)
        until { server.received("ping").size > pings }
    }
}
