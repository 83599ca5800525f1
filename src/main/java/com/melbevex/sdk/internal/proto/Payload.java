package com.melbevex.sdk.internal.proto;

import java.util.HashMap;

/**
 * A chat event's payload, as the JSON object that the gateway sent.
 */
public class Payload extends HashMap<String, Object> {
}
