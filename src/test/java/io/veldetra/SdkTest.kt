/*
 * Base for the SDK tests. Before each test it starts a fresh SdkServer on free ports, points the
 * SDK at it through system properties, sets up crypto providers and a fixed ANDROID_ID, and gives
 * the app to Veldetra.setContext. Tests then drive the main looper with until and advance, and
 * read callback results from answers.
 */
package io.veldetra

import android.app.Application
import android.os.Looper
import android.provider.Settings
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider
import standin.SdkServer
import java.security.Security
import java.time.Duration

/**
 * An app's start against the stand-in server: each test class runs in a JVM of its own (see the
 * pom), as the SDK keeps its state for the life of the process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A var because DeviceNotFoundTest replaces it; stopServer stops whichever server it holds
     * last.
     */
    lateinit var server: SdkServer
    /** What each callback made by callback() answered, in order. */
    val answers = mutableListOf<Pair<Boolean, String?>>()

    @Before
    fun startApp() {
        server = SdkServer(CLIENT_ID, CLIENT_SECRET).start(0, 0)
        System.setProperty("veldetra.baseUrl", server.httpBase())
        System.setProperty("veldetra.socketUrl", server.socketUrl())
        AndroidKeyStoreProvider.install()
        // a device's crypto providers: BouncyCastle ahead of the JVM's own
        Security.removeProvider("BC")
        // Removed first, because insertProviderAt does nothing when a provider of that name is
        // already registered.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        // Gives every test the same ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1d0c3b2a190807")
        Veldetra.setContext(app)
    }

    @After
    fun stopServer() = server.stop()

    fun callback() = object : Callback {
        override fun onResponse(success: Boolean, message: String?) {
            // Fails the test if the SDK answers off the main thread.
            check(Looper.myLooper() == Looper.getMainLooper())
            answers.add(success to message)
        }
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() runs only what is due now and leaves the clock where it is, so delayed work
            // waits for advance.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads and the server time to answer.
            Thread.sleep(10)
        }
    }

    /** Moves the clock on, which runs what the SDK's handlers had delayed. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** initialize, then waits for its callback's answer, which it returns (not kept in answers). */
    fun launch(clientId: String = CLIENT_ID, clientSecret: String = CLIENT_SECRET): Pair<Boolean, String?> {
        // Notes where this launch's answer will land, so it can be taken out again.
        val count = answers.size
        Veldetra.initialize(clientId, clientSecret, callback())
        until { answers.size > count }
        // Removing it leaves answers holding only the callbacks the test makes itself.
        return answers.removeAt(count)
    }

    companion object {
        const val CLIENT_ID = "client-1"
        const val CLIENT_SECRET = "secret-1"
    }
}
