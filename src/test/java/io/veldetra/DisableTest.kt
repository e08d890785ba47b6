/*
 * Checks that with disableSdk(true) every call is dropped without an answer except setPushId,
 * which is sent and answered with success. initialize is among the dropped calls.
 */
package io.veldetra

import io.veldetra.user.Profile
import org.junit.Assert.assertEquals
import org.junit.Test

class DisableTest : SdkTest() {
    @Test
    fun aDisabledSdkSendsNothingButThePushId() {
        launch()
        Veldetra.disableSdk(true)
        val user = Veldetra.user()
        Veldetra.analytics().sendEvent("e", callback())
        user.login("user-1", callback())
        user.setProfile(Profile.Builder().name("n").build(), callback())
        user.setAttribute("a", 1, callback())
        user.setLocation(1.0, 2.0, callback())
        Veldetra.initialize(CLIENT_ID, CLIENT_SECRET, callback())
        user.setPushId("token-1", callback())
        until { answers.isNotEmpty() }
        advance(5000)
        until { server.received("ping").isNotEmpty() }

        // The single answer is setPushId's; the other five callbacks never run.
        assertEquals(listOf(true to ""), answers)
        assertEquals(1, server.received("pushId").size)
        for (endpoint in listOf("event", "login", "profile", "userAttributes", "updateLocation", "init"))
            assertEquals(endpoint, 0, server.received(endpoint).size)
    }
}
