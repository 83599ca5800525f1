/*
 * Data holder for an incoming chat message that Gson maps to and from JSON. Only fields marked
 * @Expose take part when the Gson instance excludes fields that lack that annotation.
 */
package com.melbevex.sdk.internal.proto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WSMessageChatIncoming extends WSMessage {
    @Expose
    @SerializedName("service")
    private String service;
    @Expose
    @SerializedName("to")
    private String to;
    @Expose
    @SerializedName("event")
    private String event;
    @Expose
    @SerializedName("payload")
    private Payload payload;
    /**
     * Maps the JSON key request_uuid. Callers read it through getRequestUuid. The service and to
     * fields have no getter.
     */
    @Expose
    @SerializedName("request_uuid")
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
