/*
 * GWConnection implements this and moves both calls onto its executor before it acts on them.
 */
package com.melbevex.sdk.internal.signaling;

import com.melbevex.sdk.internal.signaling.transport.ITransport;

/**
 * The result of a connector: the transport that opened, or why none did.
 */
public interface IConnectorResult {
    void onTransportConnected(ITransport transport);

    void onTransportConnectFail(String reason);
}
