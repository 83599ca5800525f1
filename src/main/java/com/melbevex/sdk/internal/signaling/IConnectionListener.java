/*
 * Events of an IConnection. GWConnection calls them on its executor, and it passes messages with
 * the static type WSMessage, so it always uses the WSMessage overload.
 */
package com.melbevex.sdk.internal.signaling;

import com.melbevex.sdk.internal.proto.WSConfMessage;
import com.melbevex.sdk.internal.proto.WSMessage;

public interface IConnectionListener {
    void onConnectionOpened(IConnection connection);

    void onConnectionClosed(IConnection connection, String reason);

    void onConnectionReconnecting(IConnection connection);

    void onConnectionReconnected(IConnection connection);

    void onMessageReceived(IConnection connection, WSMessage message);

    void onMessageReceived(IConnection connection, WSConfMessage message);
}
