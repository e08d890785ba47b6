/*
 * Sends each request over HTTP or over the websocket, depending on the transport scheme stored in
 * VeldetraPreferences. In socket mode the websocket is used only while its status is OPENED.
 * Otherwise a reconnect is started and RequestManager gets a failure, so the request itself is not
 * sent by this call.
 */
package protocol

import io.veldetra.RequestManager
import io.veldetra.callback.listener.VeldetraPreferences
import io.veldetra.utils.log.VeldetraLog
import sdk.http.HttpMethod
import sdk.http.HttpSender
import sdk.socket.SocketClient
import protocol.socket.SocketStatus

object ApiRequester {
    private val TAG = ApiRequester::class.java.name

    /**
     * @param requestType: http method type
     * @param endpoint:    http endpoint
     * @param params:      Request params
     */
    @JvmStatic
    fun send(endpoint: String, params: String, requestType: HttpMethod) {
        VeldetraLog.debugUnchecked(TAG, "New '$endpoint' request has been sent.")
        // The "init" endpoint always goes over HTTP, even in socket mode.
        if (!isSocketMode() || endpoint == "init") {
            HttpSender.send(endpoint, params, requestType)
        } else {
            VeldetraLog.debug(TAG, "Websocket status ~> " + SocketClient.status.value)
            if (SocketClient.status.value === SocketStatus.OPENED) {
                SocketClient.send(params, endpoint)
            } else {
                SocketClient.reconnect()
                // The failure carries an empty response and an empty endpoint.
                RequestManager.handleResponse(false, "", "")
            }
        }
    }

    /**
     * Whether requests are configured to be sent over the websocket.
     */
    fun isSocketMode(): Boolean {
        return VeldetraPreferences.getInstance().transportScheme == TransportScheme.WEBSOCKET.value
    }
}
