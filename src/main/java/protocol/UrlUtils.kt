package protocol

import java.net.URI
import java.net.URISyntaxException
import java.net.URL

import io.veldetra.utils.log.VeldetraLog
import org.json.JSONException
import org.json.JSONObject

object UrlUtils {
    private val TAG = UrlUtils::class.java.name
    /**
     * Turns the input string into a URL, or returns null if it is not a valid URL.
     */
    @JvmStatic
    fun toUrl(url: String): URL? {
        // Any failure, including a malformed string or unknown protocol, is logged and turned into
        // null, so callers must null-check.
        return try {
            URL(url)
        } catch (exc: Throwable) {
            VeldetraLog.reportException(TAG, "" + exc.message, exc)
            null
        }

    }

    /**
     * Turns the input string into a URI; throws if it is not a valid URI.
     */
    @JvmStatic
    fun toUri(url: String): URI {
        // Only URISyntaxException is caught; it is logged and rethrown as NullPointerException.
        return try {
            URI(url)
        } catch (exc: URISyntaxException) {
            VeldetraLog.reportException(TAG, "" + exc.message, exc)
            throw NullPointerException("Null URI")
        }

    }

    /**
     * Builds a json message with urlEndpoint as its type and params as its data.
     */
    @JvmStatic
    fun toJsonMessage(urlEndpoint: String, params: String): String {
        val data = JSONObject()
        try {
            data.put("type", urlEndpoint)
            // params must be a JSON object string; otherwise the method returns an empty string.
            data.put("data", JSONObject(params))
            return "" + data
        } catch (exc: JSONException) {
            VeldetraLog.reportException(TAG, "" + exc.message, exc)
            return ""
        }

    }
}
