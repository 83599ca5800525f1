package com.melbevex.sdk.internal.proto;

/**
 * A signaling message. Subtypes are told apart in JSON by Utils.messageTypeFactory.
 */
public abstract class WSMessage {
}
