package io.veldetra.callback.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Told of what RequestQueueDatabase did with the queue.
 */
public interface MessageListener {
    /**
     * Called with the request id that was queued or removed, or "0" after all requests were read.
     */
    void onMessage(@NotNull String message);
}
