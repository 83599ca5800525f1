/*
 * Wraps one conference WebSocket for a call. Connecting and reconnecting are left to a
 * ConfReconnector, which completes a handshake and then hands over a ready transport.
 * openConnection starts the reconnector, and when onTransportConnected arrives this class takes
 * over the transport's listeners. From then on it decodes each incoming text frame into a
 * WSConfMessage for its IConnectionListener and encodes outgoing messages as JSON. If the current
 * transport closes while the reconnector is still held, a new reconnect cycle begins. After
 * closeConnection drops the reconnector, or when reconnecting fails, the close is reported to the
 * listener instead.
 */
package com.melbevex.sdk.internal.signaling.confconnection;

import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.proto.Utils;
import com.melbevex.sdk.internal.proto.WSConfMessage;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.sdk.internal.signaling.IConnection;
import com.melbevex.sdk.internal.signaling.IConnectionListener;
import com.melbevex.sdk.internal.signaling.IConnectorResult;
import com.melbevex.sdk.internal.signaling.transport.ITransport;
import com.melbevex.sdk.internal.signaling.transport.ITransportListener;
import com.melbevex.sdk.internal.signaling.transport.ITransportMessageListener;
import com.melbevex.sdk.internal.utils.MelbeVexUtils;

import java.util.concurrent.ScheduledExecutorService;

import okhttp3.Request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class ConfConnection implements IConnection, ITransportListener, IConnectorResult,
        ITransportMessageListener {
    private final String mCallId;
    private final ScheduledExecutorService mExecutor;
    private final Gson mGson;
    private IConnectionListener mListener;
    /**
     * Set once a transport has been handed over. Until then sendMessage serializes messages but
     * sends nothing.
     */
    private boolean mReadyForMessages;
    private ITransport mTransport;
    private ConfReconnector mReconnector;

    public ConfConnection(final ScheduledExecutorService executor, final String callId, final
    String url, final String rand) {
        mCallId = callId;
        mExecutor = executor;
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(Utils.messageConfTypeFactory).create();
        // The request is built once and reused by every reconnect attempt. OkHttp throws here if
        // the url cannot be parsed.
        Request wsRequest = new Request.Builder().url(url).build();
        mReconnector = new ConfReconnector(executor, wsRequest, rand);
    }

    private String confConInfo() {
        return "ConfConnection[" + mCallId + "]: ";
    }

    private WSMessage decode(String message) {
        WSMessage msg = null;
        try {
            // Returns null when the text cannot be parsed, and onMessage skips null results.
            msg = mGson.fromJson(message, WSConfMessage.class);
        } catch (JsonParseException e) {
            Logger.e("Signaling: onMessage: failed to parse " + message + e.getMessage());
        }
        return msg;
    }

    public void closeConnection() {
        Logger.i(confConInfo() + "closeConnection");
        // The reconnector is stopped and dropped first, so the transport's later onClose reports
        // the close instead of starting a new reconnect.
        if (mReconnector != null) {
            mReconnector.stop();
            mReconnector = null;
        }
        if (mTransport != null) {
            // 1000 is the WebSocket normal-closure status code.
            mTransport.close(1000);
        }
    }

    @Override
    public void onClose(final ITransport transport, final String reason) {
        Logger.i(confConInfo() + "onClose: on transport close");
        // Events from a transport that is no longer current are ignored.
        if (mTransport != transport) return;
        if (mReconnector != null) {
            Logger.i(confConInfo() + "onClose: reconnecting");
            // Reconnects under the same call id. ConfReconnector opens a fresh socket rather than
            // reusing the closed one.
            mReconnector.start(mCallId, this);
        } else {
            if (mListener != null) {
                Logger.i(confConInfo() + "onClose: report connection closed");
                mListener.onConnectionClosed(this, reason);
            }
        }
    }

    @Override
    public void onMessage(final ITransport transport, final String message) {
        if (mTransport != transport) return;
        if (mListener != null) {
            Logger.i(confConInfo() + "onMessage: " + message);
            WSMessage msg = decode(message);
            if (msg != null) {
                if (mListener != null) {
                    mListener.onMessageReceived(this, msg);
                }
            }
        }
    }

    @Override
    public void onOpen(final ITransport transport) {
        ITransportListener.super.onOpen(transport);
    }

    @Override
    public void onTransportConnectFail(String reason) {
        Logger.i(confConInfo() + "onTransportReconnectFail");
        if (mListener != null) {
            mListener.onConnectionClosed(this, reason);
        }
    }

    @Override
    public void onTransportConnected(ITransport transport) {
        Logger.i(confConInfo() + "onTransportReconnected");
        // The transport arrives already open and confirmed. Taking over both listeners routes its
        // frames and its close here from now on.
        mTransport = transport;
        mTransport.setTransportListener(this);
        mTransport.setMessageListener(this);
        mReadyForMessages = true;
    }

    public void openConnection() {
        Logger.i(confConInfo() + "openConnection");
        if (mReconnector != null) {
            mReconnector.start(mCallId, this);
        }
    }

    @Override
    public boolean sendMessage(WSMessage message) {
        String jsonMessage = null;
        try {
            jsonMessage = mGson.toJson(message, WSConfMessage.class);
        } catch (JsonParseException e) {
            Logger.e(confConInfo() + "sendConferenceMessage: failed to convert to JSON: " + e
                    .getMessage());
            return false;
        }

        // Before handover the message is serialized but not sent, and the method still returns
        // true.
        if (mTransport != null && mReadyForMessages) {
            mTransport.sendMessage(jsonMessage);
            MelbeVexUtils.logLargeString(confConInfo() + "SEND: " + jsonMessage);
        }
        return true;
    }

    public void setConnectionListener(IConnectionListener listener) {
        mListener = listener;
    }
}
