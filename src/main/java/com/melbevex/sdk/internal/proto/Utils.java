/*
 * Both factories write and read the type label, so JSON carries "type":"WSMessageChatIncoming" or
 * "type":"CONF_hello"; an unregistered class or label makes Gson throw JsonParseException.
 */
package com.melbevex.sdk.internal.proto;

import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

/**
 * JSON of messages: the "type" field names the subtype, by its class name.
 */
public class Utils {
    public static final RuntimeTypeAdapterFactory<WSMessage> messageTypeFactory =
            RuntimeTypeAdapterFactory.of(WSMessage.class)
                    .registerSubtype(WSMessageChatIncoming.class);

    public static final RuntimeTypeAdapterFactory<WSConfMessage> messageConfTypeFactory =
            RuntimeTypeAdapterFactory.of(WSConfMessage.class)
                    .registerSubtype(CONF_hello.class);
}
