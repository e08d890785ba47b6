/*
 * Boots ExampleApp under Robolectric and waits up to 30 seconds for all three of its callbacks.
 * One SdkServer serves the whole class, and its addresses reach the SDK through the
 * veldetra.baseUrl and veldetra.socketUrl system properties.
 */
package example

import android.os.Looper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AndroidKeyStoreProvider
import standin.SdkServer
import java.time.Duration

/** Runs ExampleApp under Robolectric against the stand-in server until its three answers came. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        val end = System.currentTimeMillis() + 30_000
        while (app.answers.size < 3) {
            check(System.currentTimeMillis() < end) { "answered only ${app.answers}" }
            // Each round moves the main looper's clock 500 ms, so delayed handler work fires. The
            // short sleep gives background threads and the server time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    companion object {
        private val server = SdkServer("client-1", "secret-1")

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Port 0 for both HTTP and the socket lets the system pick free ports.
            server.start(0, 0)
            System.setProperty("veldetra.baseUrl", server.httpBase())
            System.setProperty("veldetra.socketUrl", server.socketUrl())
            // The JVM has no AndroidKeyStore provider, so one is registered before the SDK runs.
            AndroidKeyStoreProvider.install()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}
