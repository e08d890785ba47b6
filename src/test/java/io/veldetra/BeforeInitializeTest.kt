/*
 * Checks that user() and analytics() throw IllegalAccessException while initialize has never run
 * in this process.
 */
package io.veldetra

import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeforeInitializeTest {
    @Test
    fun userAndAnalyticsThrowUntilInitialize() {
        assertThrows(IllegalAccessException::class.java) { Veldetra.user() }
        assertThrows(IllegalAccessException::class.java) { Veldetra.analytics() }
    }
}
