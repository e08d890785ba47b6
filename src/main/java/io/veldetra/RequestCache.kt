/*
 * Keeps outgoing requests in RequestQueueDatabase and sends them through RequestManager.
 * enqueueRequest stores a request on a thread of its own, and the listener the store calls back
 * sends it. fetchQueue replays every stored request, but only when the shared fetchInProgress flag
 * is clear; FetchResetTask clears it on the operation thread 10 seconds after a pass starts.
 * sendRequest is the one path to RequestManager and starts the ping first when it isn't running.
 * cancelRequest and getRequest find an entry by the requestId taken from its params.
 */
package io.veldetra

import android.os.Handler
import io.veldetra.push.PingRequest
import io.veldetra.firstopen.ResponseHandler
import io.veldetra.callback.listener.MessageListener
import io.veldetra.callback.listener.RequestQueueDatabase
import io.veldetra.reset.ThreadProvider
import io.veldetra.utils.ByteStringUtils
import io.veldetra.utils.JsonUtils
import io.veldetra.utils.device.DateUtils
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONArray
import org.json.JSONObject
import sdk.http.HttpMethod

/**
 * Singleton that stores requests in a RequestQueueDatabase and replays them through
 * RequestManager.
 */
class RequestCache private constructor() {
    /**
     * The one store behind every enqueue, replay, cancel and lookup of this singleton.
     */
    private val requestStore: RequestQueueDatabase = RequestQueueDatabase()

    companion object {
        // Set by the first getInstance call and kept for the life of the process.
        private var instance: RequestCache? = null
        // Log tag: the fully qualified class name.
        private val TAG = RequestCache::class.java.name
        // Shared by all callers. It is set when a queue pass starts and cleared only by
        // FetchResetTask, not when the sends finish.
        private var fetchInProgress: Boolean = false
        // Delay in milliseconds: 10 * 1000 = 10000, so a new queue pass can start at most once
        // every 10 seconds.
        private const val fetchQueueDelay: Int = 10 * 1000
        // The operation thread is created on the first queue pass and reused by every later one.
        private val handler by lazy { Handler(ThreadProvider.instance.newOperationThread().looper) }

        // @JvmStatic lets Java callers write RequestCache.getInstance() without going through
        // Companion.
        @JvmStatic
        fun getInstance(): RequestCache = instance ?: RequestCache().also { instance = it }
    }

    /**
     * params is the JSON body. Its requestId keys the stored entry, and is "" when the key is
     * missing or params is no JSON object: {"requestId":"r1"} gives "r1", while "abc" gives "".
     */
    fun enqueueRequest(requestType: HttpMethod, type: String, params: String) {
        // Each call starts its own thread, so the caller never waits on the database.
        Thread(object : Runnable {
            override fun run() {
                // Locks on this runnable, not on the manager.
                synchronized(this) {
                    VeldetraLog.debug(TAG, "Request added to the queue.")
                    val currentUtc = DateUtils.currentTimeMillisString()
                    // Runs before the enqueue, so whatever it removes comes from the entries
                    // already stored and never the new one.
                    requestStore.trimQueue()
                    requestStore.enqueue(
                        params,
                        requestType.type,
                        type,
                        JsonUtils.getValueOfKey(params, "requestId"), currentUtc,
                        object : MessageListener {
                            // Sends with the arguments captured here, not with a copy read back
                            // from the store.
                            override fun onMessage(requestId: String) {
                                sendRequest(requestType, type, params)
                            }
                        },
                    )
                    requestStore.getQueueSize()
                }
            }
        }).start()
    }

    /**
     * Only the first call in a 10-second window sends anything. A call 4 s after a pass starts
     * finds fetchInProgress true and only logs. A call at 11 s starts a new pass.
     */
    fun fetchQueue() {
        try {
            // Locking on this RequestCache means two callers can't both see the flag clear and
            // start two passes.
            synchronized(this) {
                VeldetraLog.debug(TAG, "fetching queue list ...")
                if (!fetchInProgress) {
                    requestStore.getQueueSize()
                    VeldetraLog.debug(TAG, "Queue list fetched ...")
                    fetchInProgress = true
                    // The reset is posted before any request is sent. The 10-second window
                    // therefore counts from the start of the pass, and the flag still clears if a
                    // send throws.
                    handler.postDelayed(
                        FetchResetTask,
                        (fetchQueueDelay).toLong(),
                    )
                    // Each element is read below for its requestType, type and params keys.
                    val requests: JSONArray? = requestStore.getAllRequests(null)
                    // A null list means zero iterations.
                    val numberQueries: Int = requests?.length() ?: 0
                    for (i in 0 until numberQueries) {
                        // getString throws when a key is missing; the catch below then ends the
                        // pass, and the remaining entries wait for a later one.
                        val curRequest: JSONObject? = requests?.getJSONObject(i)
                        // A null requestType reaches HttpMethod.fromString as "".
                        sendRequest(
                            HttpMethod.fromString(ByteStringUtils.nullToEmpty(curRequest?.getString("requestType"))),
                            curRequest?.getString("type") ?: "",
                            curRequest?.getString("params") ?: "",
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // Errors are logged and reported, never rethrown to the caller.
            VeldetraLog.reportException(TAG, "" + t.message, t)
        }
    }

    // Allows the queue to be fetched again once the delay has passed.
    private object FetchResetTask : Runnable {
        override fun run() {
            // Runs on the operation thread, 10000 ms after the pass that posted it.
            fetchInProgress = false
        }
    }

    /**
     * The ping is started in both branches. When the SDK is not initialized, the request is not
     * sent.
     */
    fun sendRequest(requestType: HttpMethod, type: String, params: String) {
        // Nothing is removed from the store on either path here. An uninitialized call only logs
        // and makes sure the ping runs.
        if (!ResponseHandler.isInitialized()) {
            VeldetraLog.error(TAG, "Veldetra not initialized, Initialize first.")
            if (!PingRequest.isStarted) {
                PingRequest.start()
            }
            return
        }
        // start() runs only while isStarted is false, so repeated sends never start the ping
        // twice.
        if (!PingRequest.isStarted) {
            PingRequest.start()
        }
        RequestManager.sendRequest(requestType, type, params)
    }

    fun cancelRequest(requestId: String) {
        // An empty id removes nothing.
        if (requestId == "") {
            return
        }
        requestStore.removeRequest(requestId, null)
    }

    /**
     * An empty id returns "" without reaching the store.
     */
    fun getRequest(requestId: String): String {
        if (requestId == "") {
            return ""
        }
        // A null result from the store is returned as "".
        return ByteStringUtils.nullToEmpty(requestStore.getRequest(requestId))
    }
}
