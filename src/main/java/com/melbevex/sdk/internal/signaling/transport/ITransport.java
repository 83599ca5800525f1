/*
 * A text socket: opened with an OkHttp request, closed with a WebSocket close code, with separate
 * listeners for its end and its messages.
 */
package com.melbevex.sdk.internal.signaling.transport;

import okhttp3.Request;

public interface ITransport {
    void open(Request request);

    void close(int code);

    boolean sendMessage(String message);

    void setTransportListener(ITransportListener listener);

    void setMessageListener(ITransportMessageListener listener);

    String getId();

    /**
     * The "host:port" that the transport was opened to.
     */
    String getAddress();
}
