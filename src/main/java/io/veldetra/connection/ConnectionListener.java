package io.veldetra.connection;

/**
 * Callback interface for connection event on app
 */
public interface ConnectionListener {
    /**
     * These three events carry no payload, so no error details are passed.
     */
    void onConnected();
    void onDisconnected();
    void onError();
}
