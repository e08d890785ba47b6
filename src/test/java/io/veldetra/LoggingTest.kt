/*
 * Counts the lines logged under Veldetra's tag to check that the level filters debug output and
 * that lockLogging freezes the level.
 */
package io.veldetra

import io.veldetra.utils.log.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private fun debugLines() = ShadowLog.getLogsForTag(Veldetra::class.java.name).size

    @Test
    fun theLevelDecidesWhatIsLoggedAndALockKeepsIt() {
        Veldetra.isSdkDisabled()
        Veldetra.disableSdk(true)
        assertEquals(0, debugLines())

        Veldetra.setLogLevel(LogLevel.DEBUG)
        Veldetra.lockLogging(true)
        // Ignored while locked, so DEBUG stays and the next call logs one line.
        Veldetra.setLogLevel(LogLevel.ERROR)
        Veldetra.isSdkDisabled()
        assertEquals(1, debugLines())

        Veldetra.lockLogging(false)
        // Now unlocked, ERROR takes effect and the next call's debug line is filtered out.
        Veldetra.setLogLevel(LogLevel.ERROR)
        Veldetra.isSdkDisabled()
        assertEquals(1, debugLines())
    }
}
