/*
 * Implements IConnection for sending, IConnectorResult for the outcome of racing or resuming, and
 * the two transport listener interfaces for the socket it then owns. Every callback does its work
 * on mExecutor, and it first checks mClosed. Socket callbacks also check that the socket is still
 * mTransport, so events from a replaced or closed socket are dropped. A listener or reconnect
 * check that is set late misses the events that fired before it, because each is read at the
 * moment of the event.
 */
package com.melbevex.sdk.internal.signaling.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.call.PCFactoryWrapper;
import com.melbevex.sdk.internal.proto.Utils;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.sdk.internal.signaling.IConnection;
import com.melbevex.sdk.internal.signaling.IConnectionListener;
import com.melbevex.sdk.internal.signaling.IConnectorResult;
import com.melbevex.sdk.internal.signaling.IReconnectCheck;
import com.melbevex.sdk.internal.signaling.transport.ITransport;
import com.melbevex.sdk.internal.signaling.transport.ITransportListener;
import com.melbevex.sdk.internal.signaling.transport.ITransportMessageListener;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The gateway connection. GWConnector races the hosts; the gateway that wins sends the id it
 * assigned this connection as its first message, and only then is the connection reported open.
 * A drop while connected is resumed by GWReconnector on the same gateway with that id when the
 * reconnect check allows it. Transport and connector callbacks are moved onto mExecutor. The
 * connection is reported closed once and is not used again.
 */
public class GWConnection implements IConnection, IConnectorResult, ITransportListener,
        ITransportMessageListener {
    private static final String CLIENT_ROLE = "sdk";
    private static final boolean IS_HUAWEI = false;
    /**
     * Bit flags OR-ed into mFeatures: secure alone gives 1, audio transport CC alone gives 2, both
     * give 3.
     */
    private static final long FEATURE_SECURE = 1;
    private static final long FEATURE_AUDIO_TRANSPORT_CC = 2;

    /**
     * Runs every callback body, and the connector and reconnector are given this same executor.
     */
    private final ScheduledExecutorService mExecutor;
    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(Utils.messageTypeFactory).create();
    private IConnectionListener mListener;
    private PCFactoryWrapper mPCFactoryWrapper;
    private IReconnectCheck mReconnectCheck;
    private GWConnector mConnector;
    private GWReconnector mReconnector;
    private ITransport mTransport;
    /**
     * Null until the gateway's first message. A drop while it is null closes the connection
     * instead of reconnecting. It stays set after a drop so that GWReconnector can resume with it.
     */
    private String mConnectionId;
    private long mFeatures;
    /**
     * Set once and never cleared; after it every callback does nothing, so opening again takes a
     * new instance.
     */
    private boolean mClosed;

    public GWConnection(ScheduledExecutorService executor) {
        mExecutor = executor;
    }

    public void setConnectionListener(IConnectionListener listener) {
        mListener = listener;
    }

    public void setPCFactoryWrapper(PCFactoryWrapper pcFactoryWrapper) {
        mPCFactoryWrapper = pcFactoryWrapper;
    }

    public void setReconnectCheck(IReconnectCheck check) {
        mReconnectCheck = check;
    }

    public void openConnection(boolean secure, List<String> hosts, boolean audioTransportCC) {
        Logger.i("GWConnection: openConnection: " + hosts);
        // Kept because the reconnector is given the same features later.
        mFeatures = (secure ? FEATURE_SECURE : 0) | (audioTransportCC ? FEATURE_AUDIO_TRANSPORT_CC : 0);
        mConnector = new GWConnector(mExecutor);
        // The connector reports back through this object's onTransportConnected or
        // onTransportConnectFail.
        mConnector.start(hosts, CLIENT_ROLE, IS_HUAWEI, mFeatures, this);
    }

    /**
     * Ends the connection whatever it is doing; unless silent, the listener is told once.
     */
    public void closeConnection(boolean silent) {
        Logger.i("GWConnection: closeConnection");
        close("Closed by client", !silent);
    }

    /**
     * Stops whichever of the connector, the reconnector and the transport exists. A second call
     * returns at once, which keeps onConnectionClosed to a single report.
     */
    private void close(String reason, boolean report) {
        if (mClosed) {
            return;
        }
        mClosed = true;
        if (mConnector != null) {
            mConnector.stop();
            mConnector = null;
        }
        if (mReconnector != null) {
            mReconnector.stop();
            mReconnector = null;
        }
        if (mTransport != null) {
            // Detached before close, so the socket's own end does not call onClose here again.
            mTransport.setTransportListener(null);
            mTransport.setMessageListener(null);
            // 1000 is the WebSocket code for a normal closure.
            mTransport.close(1000);
            mTransport = null;
        }
        if (report && mListener != null) {
            mListener.onConnectionClosed(this, reason);
        }
    }

    @Override
    public boolean sendMessage(WSMessage message) {
        if (mTransport == null) {
            Logger.e("GWConnection: sendMessage: no open socket");
            return false;
        }
        String jsonMessage;
        try {
            jsonMessage = mGson.toJson(message, WSMessage.class);
        } catch (JsonParseException e) {
            Logger.e("GWConnection: sendMessage: failed to convert to JSON: " + e.getMessage());
            return false;
        }
        // Gives back the transport's answer, which is false when the socket did not take the text.
        return mTransport.sendMessage(jsonMessage);
    }

    @Override
    public void onTransportConnected(ITransport transport) {
        mExecutor.execute(() -> {
            // A socket that opens after close is shut at once, because nothing else holds it.
            if (mClosed) {
                transport.close(1000);
                return;
            }
            // A running reconnector means this socket resumes a dropped one. Only a resume is
            // reported here; the first open is reported when the id message arrives.
            boolean reconnected = mReconnector != null;
            Logger.i("GWConnection: onTransportConnected: reconnected: " + reconnected);
            mConnector = null;
            mReconnector = null;
            mTransport = transport;
            // Set last: frames that arrived earlier are handed over by setMessageListener, and
            // their tasks queue on the executor after this one.
            transport.setTransportListener(this);
            transport.setMessageListener(this);
            if (reconnected && mListener != null) {
                mListener.onConnectionReconnected(this);
            }
        });
    }

    @Override
    public void onTransportConnectFail(String reason) {
        mExecutor.execute(() -> {
            Logger.e("GWConnection: onTransportConnectFail: " + reason);
            // A failed race and a failed resume both end the connection, with the failure text as
            // the reason.
            close(reason, true);
        });
    }

    @Override
    public void onClose(ITransport transport, String reason) {
        mExecutor.execute(() -> {
            if (mClosed || transport != mTransport) {
                return;
            }
            Logger.i("GWConnection: onClose: " + reason);
            transport.setTransportListener(null);
            transport.setMessageListener(null);
            mTransport = null;
            IReconnectCheck check = mReconnectCheck;
            // Reconnects only when the id is known, a check is set and the check agrees; with no
            // check set, every drop ends the connection.
            if (mConnectionId != null && check != null && check.shouldReconnect()) {
                if (mListener != null) {
                    mListener.onConnectionReconnecting(this);
                }
                // Resumes at the same host:port the dropped socket used.
                mReconnector = new GWReconnector(mConnectionId, transport.getAddress(), mFeatures, mExecutor);
                mReconnector.start(IS_HUAWEI, CLIENT_ROLE, this);
            } else {
                close(reason, true);
            }
        });
    }

    /**
     * The first message is the gateway's {"id": ...}; the rest are WSMessage subtypes.
     */
    @Override
    public void onMessage(ITransport transport, String message) {
        mExecutor.execute(() -> {
            if (mClosed || transport != mTransport) {
                return;
            }
            // Read only once: after a resume the id is already set, so every frame from then on
            // goes through Gson.
            if (mConnectionId == null) {
                try {
                    // Anything other than a JSON object whose "id" reads as a string throws, and
                    // the frame is skipped. The id stays null, so the next frame is tried as the
                    // id.
                    mConnectionId = JsonParser.parseString(message).getAsJsonObject().get("id").getAsString();
                } catch (RuntimeException e) {
                    Logger.e("GWConnection: onMessage: no connection id in " + message);
                    return;
                }
                Logger.i("GWConnection: onMessage: connection id: " + mConnectionId);
                if (mListener != null) {
                    mListener.onConnectionOpened(this);
                }
                return;
            }
            WSMessage msg;
            try {
                msg = mGson.fromJson(message, WSMessage.class);
            } catch (JsonParseException | IllegalStateException e) {
                Logger.e("GWConnection: onMessage: failed to parse " + message + " " + e.getMessage());
                return;
            }
            // Gson's fromJson returns null for empty text, hence the null check.
            if (msg != null && mListener != null) {
                mListener.onMessageReceived(this, msg);
            }
        });
    }
}
