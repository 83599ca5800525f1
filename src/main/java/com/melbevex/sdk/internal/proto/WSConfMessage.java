package com.melbevex.sdk.internal.proto;

/**
 * A conference message. Subtypes are told apart in JSON by Utils.messageConfTypeFactory.
 */
public abstract class WSConfMessage extends WSMessage {
}
