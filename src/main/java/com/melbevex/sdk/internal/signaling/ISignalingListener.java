/*
 * Receives gateway connection lifecycle events. The reason passed to onDisconnected may be null.
 */
package com.melbevex.sdk.internal.signaling;

public interface ISignalingListener {
    void onConnected();

    void onReconnecting();

    void onReconnected();

    void onDisconnected(String reason);
}
