/*
 * Handed each parsed message; the example and tests queue them.
 */
package com.melbevex.sdk.internal.signaling;

import com.melbevex.sdk.internal.proto.WSMessage;

public interface IMessageListener {
    void onMessage(WSMessage message);
}
