/*
 * Checks that an empty login and repeated login or logout calls send nothing and never answer. The
 * first login and the first logout are each sent once and answered.
 */
package io.veldetra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginLogoutTest : SdkTest() {
    @Test
    fun loginAndLogoutAreSentOnceAndAnswered() {
        launch()
        val user = Veldetra.user()
        user.login("", callback())
        user.login("user-1", callback())
        until { answers.size == 1 }
        assertEquals("user-1", user.getUserId())
        assertTrue(user.isLoggedIn())

        // The same user again sends nothing, so the second answer is logout's.
        user.login("user-1", callback())
        user.logout(callback())
        until { answers.size == 2 }
        assertFalse(user.isLoggedIn())
        user.logout(callback())
        advance(5000)
        until { server.received("ping").isNotEmpty() }

        assertEquals(List(2) { true to "" }, answers)
        assertEquals(listOf("user-1"), server.received("login").map { it.getString("userId") })
        assertEquals(listOf("user-1"), server.received("logout").map { it.getString("userId") })
    }
}
