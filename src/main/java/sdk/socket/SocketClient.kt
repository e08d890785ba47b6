package sdk.socket

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.veldetra.RequestManager
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.NetworkUtils
import io.veldetra.utils.log.VeldetraLog
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import protocol.UrlUtils
import protocol.socket.SocketStatus
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One current client is kept in instance; its status lives in the companion's LiveData, and
 * callbacks use postValue, so observers see changes asynchronously.
 */
internal class SocketClient private constructor(serverUri: URI) : WebSocketClient(serverUri) {
    override fun onOpen(handshakeData: ServerHandshake) {
        VeldetraLog.debugUnchecked(TAG, "Websocket handshake data: " + handshakeData)
        connecting.set(false)
        // value is the last set value, not one still pending from postValue.
        if (socketStatus.value !== SocketStatus.OPENED) {
            socketStatus.postValue(SocketStatus.OPENED)
        }
    }

    override fun onMessage(message: String) {
        VeldetraLog.debugUnchecked(TAG, "Websocket message: " + message)
        // Every message is reported as a success for the endpoint that its requestId was sent to,
        // or that of the most recent send.
        RequestManager.handleResponse(true, message, endpoints.remove(JsonUtils.getValueOfKey(message, "requestId")) ?: endpoint)
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        VeldetraLog.debugUnchecked(TAG, "Websocket closed: " + reason)
        // A client that a newer one replaced reports nothing.
        if (this !== instance) return
        if (socketStatus.value !== SocketStatus.CLOSED) {
            socketStatus.postValue(SocketStatus.CLOSED)
        }
        connecting.set(false)

        // Close and error both report a failed response with empty message and endpoint.
        RequestManager.handleResponse(false, "", "")
    }

    override fun onError(e: Exception) {
        VeldetraLog.errorWithThrowable(TAG, "Websocket error", e)
        if (this !== instance) return
        if (socketStatus.value !== SocketStatus.ON_ERROR) {
            socketStatus.postValue(SocketStatus.ON_ERROR)
        }
        connecting.set(false)
        RequestManager.handleResponse(false, "", "")
    }

    companion object {
        /**
         * Parsed once when the companion is initialized (the system property veldetra.socketUrl, if
         * set); toUri throws if the address is invalid.
         */
        private val serverUri = UrlUtils.toUri(System.getProperty("veldetra.socketUrl", "wss://ws.pushservice.example"))
        // reconnect only proceeds when this value is false, and sets it at once.
        private val connecting = AtomicBoolean(false)

        private var socketStatus: MutableLiveData<SocketStatus> = MutableLiveData()
        private val TAG = SocketClient::class.java.getName()
        private var endpoint = ""
        // The endpoint of each request sent and not yet answered, by requestId
        private val endpoints = ConcurrentHashMap<String, String>()
        @Volatile
        private var instance: SocketClient? = null

        val status: LiveData<SocketStatus>
            get() = socketStatus

        val isConnected: Boolean
            get() = status.value != null && status.value === SocketStatus.OPENED
        val isDisconnected: Boolean
            get() = !isConnected

        /**
         * Creates a new client for the given uri, starts connecting it and makes it the current one.
         */
        fun newConnection(serverUri: URI): SocketClient {
            val client = SocketClient(serverUri)
            // Status is reset to CLOSED before connecting; onOpen later moves it to OPENED.
            socketStatus.postValue(SocketStatus.CLOSED)
            // connect() returns before the handshake, so instance is replaced while the new client
            // is still connecting; the client it replaces is closed.
            client.connect()
            val replaced = instance
            instance = client
            replaced?.close()
            return client
        }

        /**
         * @param params: Request params
         * @param endpoint:    http endpoint
         */
        fun send(params: String, endpoint: String) {
            // If not open, the request is dropped and a new connection started, with no failure
            // reported here.
            if (ensureConnected()) {
                this.endpoint = endpoint
                val request = JsonUtils.toJSONObject(params)
                endpoints[(request.optJSONObject("data") ?: request).optString("requestId")] = endpoint
                instance?.send(params)
            }
        }

        /**
         * socket client connecting to websocket server, unless a connection is already in progress
         */
        fun reconnect() {
            if (NetworkUtils.isNetworkConnected()) {
                // Only a value of false starts a connection, and sets it true at once.
                if (connecting.compareAndSet(false, true)) {
                    newConnection(serverUri)
                }
            } else {
                VeldetraLog.error(TAG, "No internet connection.")
            }
        }

        /**
         * Closes the current websocket client, if there is one.
         */
        fun close(): Unit? {
            return instance?.close()
        }

        /**
         * Returns true if the socket is open; otherwise reconnects and returns false.
         */
        private fun ensureConnected(): Boolean {
            // A connection already in progress is left to finish.
            if (status.value === SocketStatus.OPENED) {
                return true
            }
            reconnect()
            return false
        }
    }
}
