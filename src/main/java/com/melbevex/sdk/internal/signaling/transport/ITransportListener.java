/*
 * onOpen has an empty default; only onClose must be implemented.
 */
package com.melbevex.sdk.internal.signaling.transport;

public interface ITransportListener {
    default void onOpen(ITransport transport) {
    }

    void onClose(ITransport transport, String reason);
}
