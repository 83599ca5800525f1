/*
 * GWConnection asks it at each drop, once the connection id has arrived.
 */
package com.melbevex.sdk.internal.signaling;

/**
 * Asked when the gateway socket drops while connected: true reconnects, false ends the connection.
 */
public interface IReconnectCheck {
    boolean shouldReconnect();
}
