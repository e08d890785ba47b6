/*
 * Checks the install referrer flow. With no referrer, a waiting observer gets "" after 30 s on the
 * main thread. Once a store package with a referrer service is registered, InstallReferrerFetcher
 * reads through it, and ReferrerCache returns the value and both timestamps. The preference holds
 * the value in another form, and the service connection is released.
 */
package io.veldetra

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.install.referrer.CacheReferrerCallback
import io.veldetra.install.referrer.InstallReferrerFetcher
import io.veldetra.install.referrer.ReferrerCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.ReferrerService

class InstallReferrerTest : SdkTest() {
    @Test
    fun theReferrerIsReadFromThePlayStoreAndStoredEncrypted() {
        // with no referrer yet, the wait ends after 30 s with "", on the main thread
        var waited: String? = null
        ReferrerCache.observeReferrer { check(Looper.myLooper() == Looper.getMainLooper()); waited = it }
        advance(30_000)
        until { waited == "" }

        // the Play Store and its referrer service, as the device has them
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The package has to exist, resolve the bind intent and bind to ReferrerService before the
        // referrer client can connect.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding to the store component yields ReferrerService, which answers with this package
        // name, the referrer text and the two timestamps.
        shadowOf(app).setComponentNameAndServiceForBindService(store,
            ReferrerService(app.packageName, "utm_source=news", 1700000000, 1700000100))

        // Constructing the fetcher is enough to start the read; the result goes to
        // CacheReferrerCallback.
        InstallReferrerFetcher(CacheReferrerCallback())
        until { ReferrerCache.isReferrerCached() }

        assertEquals("utm_source=news", ReferrerCache.readReferrerValue())
        // The preference holds the referrer in a form other than its plain text.
        assertNotEquals("utm_source=news", VeldetraPreferences.getInstance().installReferrer)
        assertEquals(1700000000L, ReferrerCache.readClickTimestamp())
        assertEquals(1700000100L, ReferrerCache.readInstallTimestamp())
        // the client is closed once the referrer is read
        until { shadowOf(app).unboundServiceConnections.size == 1 }
    }
}
