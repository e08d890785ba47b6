/*
 * Starts the SDK in onCreate as an app would and records which of its three calls answered.
 * setContext comes first, since AppInfo needs the context before anything reads the app. Then come
 * initialize, login and one event.
 */
package example

import android.app.Application
import io.veldetra.Callback
import io.veldetra.Veldetra
import org.json.JSONObject

/** The README's example: an app's start, one login and one event, each answer printed. */
class ExampleApp : Application() {
    val answers = mutableListOf<String>()

    /**
     * Each callback appends its label to answers, which ExampleRun polls until it holds three.
     */
    private fun printing(what: String) = object : Callback {
        override fun onResponse(success: Boolean, message: String?) {
            answers.add(what)
            println("$what: success=$success message=\"$message\"")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Veldetra.setContext(this)
        Veldetra.initialize("client-1", "secret-1", printing("initialize"))
        Veldetra.user().login("user-1", printing("login"))
        Veldetra.analytics().sendEvent("purchase", JSONObject().put("amount", 3), printing("event"))
    }
}
