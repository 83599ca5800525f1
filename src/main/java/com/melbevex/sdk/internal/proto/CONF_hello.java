package com.melbevex.sdk.internal.proto;

/**
 * The conference server's answer to rand: the socket is ready for messages.
 */
public class CONF_hello extends WSConfMessage {
}
