/*
 * Checks that all seven user calls reach the server: six callbacks must succeed with an empty
 * message, and the record kept for the device id sent at first open must hold each value under the
 * key the server reads.
 */
package io.veldetra

import io.veldetra.user.Gender
import io.veldetra.user.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Profile, attributes, location and push id, each answered through its own callback. */
class UserDataTest : SdkTest() {
    @Test
    fun profileAttributesLocationAndPushIdAreSentAndAnswered() {
        launch()
        val user = Veldetra.user()
        user.setProfile(Profile.Builder().email("a@b.example").mobile("0912").gender(Gender.FEMALE).build(), callback())
        user.setAttribute("age", 30, callback())
        user.setAttribute("vip", true, callback())
        user.setAttribute("city", "شیراز", callback())
        user.setAttribute("tags", listOf("x"), callback())
        user.setLocation(35.7, 51.4, callback())
        user.setPushId("token-9", callback())
        // Seven calls but only six answers awaited: the assertions below expect the list-valued
        // tags attribute neither to be answered nor to be stored.
        until { answers.size == 6 }
        advance(5000)
        until { server.received("ping").isNotEmpty() }

        assertEquals(List(6) { true to "" }, answers)
        val device = server.device(server.received("firstOpen")[0].getJSONObject("device").getString("id"))
        val profile = device.getJSONObject("profile")
        assertEquals("0912", profile.getString("phoneNumber"))
        // The mobile arrives as phoneNumber and the gender as a number, 0 for FEMALE.
        assertEquals(0, profile.getInt("sexBinary"))
        assertEquals("a@b.example", profile.getString("email"))
        // No name was given, so the key must be absent, not empty.
        assertFalse(profile.has("name"))
        val attributes = device.getJSONObject("attributes")
        assertEquals(listOf(30, true, "شیراز"), listOf("age", "vip", "city").map { attributes.get(it) })
        assertEquals(3, attributes.length())
        assertEquals("35.7", device.getJSONObject("location").getString("latitude"))
        assertEquals("51.4", device.getJSONObject("location").getString("longitude"))
        assertEquals("token-9", device.getJSONObject("pushId").getString("pushToken"))
        // setPushId got no push type, yet hms is expected.
        assertEquals("hms", device.getJSONObject("pushId").getString("pushType"))
    }
}
