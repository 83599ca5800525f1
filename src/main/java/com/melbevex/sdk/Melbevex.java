package com.melbevex.sdk;

/**
 * SDK-wide settings that the SDK's caller sets.
 */
public class Melbevex {
    /**
     * Appended to the client version sent to the gateway when it looks like "name-x.y.z".
     */
    public static String subVersion;
}
