/*
 * Opens a conference WebSocket and confirms it with a handshake. Once the socket opens it sends
 * the rand token as text, and the socket counts as connected only when a reply decodes to
 * CONF_hello. On confirmation it detaches itself, resets its failure count and hands the transport
 * to the IConnectorResult given to start. Each close before confirmation counts as a failure and
 * schedules a new socket three seconds later, until the tenth failure reports
 * onTransportConnectFail. Transport callbacks are moved onto the shared executor, while start and
 * stop run on whichever thread calls them.
 */
package com.melbevex.sdk.internal.signaling.confconnection;

import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.proto.CONF_hello;
import com.melbevex.sdk.internal.proto.Utils;
import com.melbevex.sdk.internal.proto.WSConfMessage;
import com.melbevex.sdk.internal.signaling.IConnectorResult;
import com.melbevex.sdk.internal.signaling.transport.ITransport;
import com.melbevex.sdk.internal.signaling.transport.ITransportListener;
import com.melbevex.sdk.internal.signaling.transport.ITransportMessageListener;
import com.melbevex.sdk.internal.signaling.transport.VoxWebSocket;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

class ConfReconnector implements ITransportListener, ITransportMessageListener {
    private final ScheduledExecutorService mExecutor;
    private final Request mRequest;
    private final Gson mGson;
    private final String mRandom;
    private ITransport mTransport;
    private IConnectorResult mReconnectorResult;
    /**
     * Counts closes since the last confirmed handshake. It is reset only when CONF_hello arrives,
     * not by start.
     */
    private int mFailedAttempts;
    private ScheduledFuture<?> mReconnectFuture;
    private static final int MAX_NUMBER_OF_RECONNECT_ATTEMPTS = 10;

    ConfReconnector(ScheduledExecutorService executor, Request wsRequest, String rand) {
        mExecutor = executor;
        mRequest = wsRequest;
        mRandom = rand;
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(Utils.messageConfTypeFactory).create();
    }

    private void startInternal(String id) {
        // Each attempt uses a new VoxWebSocket. Callbacks from an older socket are ignored because
        // mTransport no longer matches it.
        mTransport = new VoxWebSocket(id);
        mTransport.setTransportListener(this);
        mTransport.setMessageListener(this);
        mTransport.open(mRequest);
    }

    @Override
    public void onClose(final ITransport transport, String reason) {
        mExecutor.execute(() -> {
            if (mTransport != transport) return;
            mFailedAttempts++;
            // Trace: the first close raises the count to 1 and schedules a retry in 3000 ms. The
            // tenth close raises it to 10, which is not below 10, so failure is reported and no
            // retry is scheduled, giving ten sockets opened in all.
            if (mFailedAttempts < MAX_NUMBER_OF_RECONNECT_ATTEMPTS) {
                mReconnectFuture = mExecutor.schedule(() ->
                        startInternal(mTransport.getId()),
                        3000L, TimeUnit.MILLISECONDS);
            } else {
                if (mReconnectorResult != null) {
                    mReconnectorResult.onTransportConnectFail("Failed to reconnect");
                    // Cleared so that one start reports its result at most once.
                    mReconnectorResult = null;
                }
            }
        });
    }

    @Override
    public void onMessage(final ITransport transport, final String message) {
        mExecutor.execute(() -> {
            if (mTransport != transport) return;
            WSConfMessage confMessage;
            try {
                confMessage = mGson.fromJson(message, WSConfMessage.class);
            } catch (JsonParseException e) {
                Logger.e("ConfReconnector: onMessage: failed to parse: " + message + " " + e
                        .getMessage());
                return;
            }
            // Any reply other than CONF_hello is logged and ignored, and the socket stays open
            // waiting for confirmation.
            if (confMessage instanceof CONF_hello) {
                Logger.i("ConfReconnector: onMessage: received connect confirmation");
                // Both listeners are removed before handover, so further events on this socket
                // reach only the new owner once it sets its own.
                mTransport.setTransportListener(null);
                mTransport.setMessageListener(null);
                mTransport = null;
                mFailedAttempts = 0;
                if (mReconnectFuture != null) {
                    // Cancels any retry still pending, so a scheduled startInternal cannot open a
                    // second socket after success.
                    mReconnectFuture.cancel(true);
                    mReconnectFuture = null;
                }
                if (mReconnectorResult != null) {
                    mReconnectorResult.onTransportConnected(transport);
                    mReconnectorResult = null;
                }
            } else {
                Logger.e("ConfReconnector: onMessage: unexpected message");
            }
        });
    }

    @Override
    public void onOpen(final ITransport transport) {
        mExecutor.execute(() -> {
            Logger.i("ConfReconnector: onOpen");
            if (mTransport != transport) return;
            // The rand token is sent as a raw text frame, not wrapped in JSON.
            mTransport.sendMessage(mRandom);
        });
    }

    void start(String callId, IConnectorResult result) {
        Logger.i("ConfReconnector: start for " + callId);
        // The result is stored before the socket is opened, so the first callbacks can already
        // report to it.
        mReconnectorResult = result;
        startInternal(callId);
    }

    void stop() {
        Logger.i("ConfReconnector: stop");
        // Clearing the result first means no success or failure is reported after stop.
        mReconnectorResult = null;
        if (mReconnectFuture != null) {
            mReconnectFuture.cancel(true);
            mReconnectFuture = null;
        }
        if (mTransport != null) {
            // Nulled after closing, so this socket's later onClose fails the identity check and
            // schedules no retry.
            mTransport.close(1000);
            mTransport = null;
        }

    }
}
