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

        activity.pause().stop()
        Thread.sleep(200)
        val pings = server.received("ping").size
        advance(15_000)
        Thread.sleep(200)
        assertEquals(pings, server.received("ping").size)

        Robolectric.buildActivity(Activity::class.java).setup()
        advance(5000)
        until { server.received("ping").size > pings }
    }
}
