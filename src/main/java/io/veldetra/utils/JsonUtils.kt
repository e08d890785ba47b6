/*
 * Converts Bundles and strings to org.json objects without throwing: bad JSON text falls back to
 * an empty object or to the input unchanged.
 */
package io.veldetra.utils

import android.os.Bundle
import org.json.JSONObject

object JsonUtils {
    /**
     * Each value goes through JSONObject.wrap. Arrays, collections and maps become JSON types, and
     * a value wrap can't convert becomes null, which makes put leave the key out.
     */
    fun bundleToJson(bundle: Bundle): JSONObject {
        val json = JSONObject()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json
    }

    /**
     * Puts the key into the JSON object of requestBody; a body that is no JSON object is returned
     * as it is.
     */
    fun putValue(requestBody: String, key: String, value: Any?): String {
        return try {
            // putValue("{\"a\":1}", "b", 2) gives {"a":1,"b":2}. A null value removes the key
            // instead.
            JSONObject(requestBody).put(key, value).toString()
        } catch (e: Exception) {
            requestBody
        }
    }

    /**
     * An empty object when the text is no JSON object.
     */
    fun toJSONObject(text: String): JSONObject {
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * The key's value as text, or "" when the key or the JSON object is missing.
     */
    fun getValueOfKey(json: String, key: String): String = toJSONObject(json).optString(key, "")
}
