package sdk.http

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import io.veldetra.RequestManager
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.log.VeldetraLog
import protocol.ResultCallback
import protocol.UrlUtils

object HttpSender {
    /**
     * Http get request
     */
    private fun sendGet(url: URL, endPoint: String) {
        try {
            VeldetraLog.debug(TAG, "Sending 'GET' request to URL : $url")

            val con = url.openConnection() as HttpURLConnection
            // The GET response goes to RequestManager as a POST's does.
            con.requestMethod = HttpMethod.GET.type
            con.setRequestProperty("User-Agent", "Mozilla/5.0")
            val response = readResponse(con)
            RequestManager.handleResponse(JsonUtils.getValueOfKey(response, "status") == ResultCallback.success, response, endPoint)
        } catch (exc: Throwable) {
            VeldetraLog.reportException(TAG, "" + exc.message, exc)
            RequestManager.handleResponse(false, "", "")
        }
    }

    /**
     * Http post request
     */
    private fun sendPost(url: URL, urlParameters: String, endPoint: String, requestType: HttpMethod) {
        try {
            VeldetraLog.debug(TAG, "Sending '${requestType.type}' request to URL : $url")
            VeldetraLog.debugUnchecked(TAG, "Post parameters : $urlParameters")
            val con = url.openConnection() as HttpURLConnection
            con.requestMethod = requestType.type
            con.setRequestProperty("User-Agent", "Mozilla/5.0")
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5")
            con.setRequestProperty("Content-Type", "application/json")
            // doOutput must be true before outputStream is requested, or HttpURLConnection throws.
            con.doOutput = true

            val wr = DataOutputStream(con.outputStream)
            // The body goes as UTF-8, which the Content-Type's JSON means.
            wr.write(urlParameters.toByteArray())
            wr.flush()
            wr.close()

            val response = readResponse(con)
            // Success comes from the body's "status" field, not the HTTP code, so a non-200 body
            // can still count as success.
            val status = JsonUtils.getValueOfKey(response, "status")
            val isSuccess = status == ResultCallback.success
            RequestManager.handleResponse(isSuccess, response, endPoint)
        } catch (exc: Throwable) {
            // Any failure, including network errors, reports failure with empty response and
            // endpoint.
            VeldetraLog.reportException(TAG, "" + exc.message, exc)
            RequestManager.handleResponse(false, "", "")
        }

    }

    /**
     * read http response from server
     */
    private fun readResponse(con: HttpURLConnection): String {
        // Lines are joined without their line breaks.
        val response = StringBuffer()

        // Reading the response code sends the request, so the code is known before choosing
        // between inputStream (200) and errorStream (any other code).
        val responseCode = fetchResponseCode(con)
        val inputStream: InputStream
        if (responseCode == 200) {
            inputStream = con.inputStream
        } else {
            inputStream = con.errorStream
        }

        val reader = BufferedReader(InputStreamReader(inputStream))
        var inputLine: String? = reader.readLine()

        while (inputLine != null) {
            response.append(inputLine)
            inputLine = reader.readLine()
        }

        reader.close()

        VeldetraLog.debugUnchecked(TAG, "Response: $response")

        return response.toString()
    }

    /**
     * fetch response code of http requests
     */
    private fun fetchResponseCode(conn: HttpURLConnection): Int {
        val responseCode = conn.responseCode
        VeldetraLog.debugUnchecked(TAG, "Response Code: $responseCode")
        return responseCode
    }

    private val TAG = HttpSender::class.java.name

    /**
     * @param endpoint: http endpoint
     * @param params: Request params
     * @param requestType: http method type
     */
    @JvmStatic
    fun send(endpoint: String, params: String, requestType: HttpMethod) {
        // The endpoint is appended to the base URL (the system property veldetra.baseUrl, if set);
        // if that gives an invalid URL, toUrl logs it and the call ends.
        val url = UrlUtils.toUrl(System.getProperty("veldetra.baseUrl", "https://api.pushservice.example/v1/sdk/") + endpoint)

        if (url == null)
            return

        // Each request gets its own new thread, so send returns before any network I/O and
        // concurrent requests have no set order.
        val thread = Thread(Runnable {
            // Every method other than GET, including PUT, PATCH and DELETE, is sent with a body.
            if (requestType == HttpMethod.GET)
                sendGet(url, endpoint)
            else
                sendPost(url, params, endpoint, requestType)
        })

        thread.start()
        VeldetraLog.verbose(TAG, "Sent http " + requestType.type + " type in thread ID: " + thread)
    }
}
