package com.melbevex.sdk.internal.call;

/**
 * The calls' peer connection factory, handed to Signaling.openGWConnection and kept by
 * GWConnection. The calls that use it are outside this library.
 */
public class PCFactoryWrapper {
}
