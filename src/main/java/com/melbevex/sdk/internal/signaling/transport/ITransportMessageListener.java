/*
 * Gets each text frame with its transport, so stale sockets can be ignored.
 */
package com.melbevex.sdk.internal.signaling.transport;

public interface ITransportMessageListener {
    void onMessage(ITransport transport, String message);
}
