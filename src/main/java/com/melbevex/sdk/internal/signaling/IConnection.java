/*
 * Sends a message; false when it could not be sent.
 */
package com.melbevex.sdk.internal.signaling;

import com.melbevex.sdk.internal.proto.WSMessage;

public interface IConnection {
    boolean sendMessage(WSMessage message);
}
