package com.melbevex.sdk.internal.proto;

import t9.a_2;
import t9.c_2;

/**
 * Incoming chat event. Only event, payload and request_uuid have getters; service and to are
 * parsed but never read here.
 */
public class WSMessageChatIncoming extends WSMessage {
    @a_2
    @c_2("service")
    private String service;
    @a_2
    @c_2("to")
    private String to;
    @a_2
    @c_2("event")
    private String event;
    @a_2
    @c_2("payload")
    private Payload payload;
    @a_2
    @c_2("request_uuid")
    private String request_uuid;

    public String getEvent() {
        return event;
    }

    public Payload getPayload() {
        return payload;
    }

    public String getRequestUuid() {
        return request_uuid;
    }
}
