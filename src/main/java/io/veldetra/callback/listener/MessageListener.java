package io.veldetra.callback.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Callback interface for callback user message on app
 */
public interface MessageListener {
    /**
     * Called per delivered user message; the message is declared non-null.
     */
    void onMessage(@NotNull String message);
}
