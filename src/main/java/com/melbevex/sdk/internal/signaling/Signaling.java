/*
 * Process-wide singleton that owns the gateway WebSocket connection, any per-call conference
 * connections and an HTTP client, and relays their events to registered listeners. Opening,
 * closing and sending are queued onto one single-thread scheduled executor. That executor is also
 * handed to each connection, so these steps run one at a time in submission order. Connections
 * report back through IConnectionListener, and those callbacks reach signaling and message
 * listeners through VoxExecutor.smRun. openGWConnection must run before sendMessage does more than
 * log. Conference sockets are keyed by call id from openConferenceSocket until
 * closeConferenceSocket removes them.
 */
package com.melbevex.sdk.internal.signaling;

import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.call.PCFactoryWrapper;
import com.melbevex.sdk.internal.proto.WSConfMessage;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.sdk.internal.signaling.confconnection.ConfConnection;
import com.melbevex.sdk.internal.signaling.connection.GWConnection;
import com.melbevex.sdk.internal.utils.VoxExecutor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Signaling implements IConnectionListener {
    /**
     * There is a single worker thread, so tasks run strictly in submission order. Changes to
     * mGWConnection and the connection map made inside tasks never overlap.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private final OkHttpClient mOkClient;
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop iterates
     * over a snapshot.
     */
    private final CopyOnWriteArrayList<ISignalingListener> mSignalingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IMessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    /**
     * Declared volatile so that setReconnectCheck, which runs on the caller's thread, sees the
     * value last written by the executor.
     */
    private volatile GWConnection mGWConnection = null;
    /**
     * Keyed by call id. Entries are added by openConferenceSocket and removed by
     * closeConferenceSocket.
     */
    private final ConcurrentHashMap<String, ConfConnection> mConferenceConnections = new ConcurrentHashMap<>();
    private static Signaling instance;

    private Signaling() {
        // The 40-second read and write timeouts apply to every request sent through
        // makeHttpRequest.
        mOkClient = new OkHttpClient.Builder()
                .readTimeout(40000L, TimeUnit.MILLISECONDS)
                .writeTimeout(40000L, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    public static synchronized Signaling getInstance() {
        if (instance == null) {
            instance = new Signaling();
        }
        return instance;
    }

    public void addMessageListener(IMessageListener listener) {
        if (listener != null) {
            mMessageListeners.add(listener);
        }
    }

    public void addSignalingListener(ISignalingListener listener) {
        if (listener != null) {
            mSignalingListeners.add(listener);
        }
    }

    public void closeConferenceSocket(String callId) {
        mExecutor.execute(() -> {
            Logger.i("Signaling: closeConferenceSocket for " + callId);
            // Checked here because ConcurrentHashMap.remove throws NullPointerException on a null
            // key.
            if (callId == null) {
                Logger.e("Signaling: closeConferenceSocket: callId is invalid");
                return;
            }
            ConfConnection conn = mConferenceConnections.remove(callId);
            if (conn == null) {
                Logger.e("Signaling: closeConferenceSocket: " + callId
                        + ", failed to find conference connection");
                return;
            }
            // The connection is removed from the map before it is closed, so a
            // sendConferenceMessage queued after this task finds nothing to send on.
            conn.closeConnection();
        });
    }

    public void closeConnection() {
        mExecutor.execute(() -> {
            // Without a gateway there is nothing to close. Listeners get onDisconnected with a
            // null reason straight away, on the executor thread rather than through VoxExecutor.
            if (mGWConnection != null) {
                mGWConnection.closeConnection(false);
            } else {
                for (ISignalingListener listener : mSignalingListeners) {
                    listener.onDisconnected(null);
                }
            }
        });
    }

    /**
     * Reads the map on the caller's thread, so it reflects only the open and close tasks the
     * executor has already run. callId must not be null, because ConcurrentHashMap rejects null
     * keys.
     */
    public boolean hasConferenceConnection(String callId) {
        return mConferenceConnections.get(callId) != null;
    }

    public void makeHttpRequest(Request request, Callback callback) {
        mExecutor.execute(() -> {
            if (mOkClient != null) {
                // enqueue returns immediately. OkHttp runs the call on its own dispatcher and
                // invokes the callback there, not on this executor.
                mOkClient.newCall(request).enqueue(callback);
            } else {
                Logger.e("Signaling: makeHttpRequest: not able to make request");
            }
        });
    }

    @Override
    public void onConnectionClosed(IConnection connection, String reason) {
        // Detaching the listener before clearing the field stops the old gateway from reporting
        // here, and lets openGWConnection create a new one. GWConnection reports on mExecutor, so
        // the field is cleared there, before any request queued after the close.
        if (connection instanceof GWConnection) {
            mGWConnection.setConnectionListener(null);
            mGWConnection = null;
        }
        VoxExecutor.getInstance().smRun(() -> { // all callbacks in this class are sent via VoxExecutor
            if (connection instanceof GWConnection) {
                for (ISignalingListener listener : mSignalingListeners) {
                    listener.onDisconnected(reason);
                }
            }
            // A closed conference connection is only detached here. Its map entry stays until
            // closeConferenceSocket removes it.
            if (connection instanceof ConfConnection) {
                ConfConnection conn = (ConfConnection) connection;
                conn.setConnectionListener(null);
            }
        });
    }

    @Override
    public void onConnectionOpened(IConnection connection) {
        VoxExecutor.getInstance().smRun(() -> {  // all callbacks in this class are sent via VoxExecutor
            for (ISignalingListener listener : mSignalingListeners) {
                listener.onConnected();
            }
        });

    }

    @Override
    public void onConnectionReconnected(IConnection connection) {
        VoxExecutor.getInstance().smRun(() -> {  // all callbacks in this class are sent via VoxExecutor
            for (ISignalingListener listener : mSignalingListeners) {
                listener.onReconnected();
            }
        });
    }

    @Override
    public void onConnectionReconnecting(IConnection connection) {
        VoxExecutor.getInstance().smRun(() -> {  // all callbacks in this class are sent via VoxExecutor
            for (ISignalingListener listener : mSignalingListeners) {
                listener.onReconnecting();
            }
        });
    }

    /**
     * Gateway messages arrive through this overload. They go to the same message listeners as
     * conference messages.
     */
    @Override
    public void onMessageReceived(IConnection connection, WSMessage message) {
        VoxExecutor.getInstance().smRun(() -> {  // all callbacks in this class are sent via VoxExecutor
            for (IMessageListener listener : mMessageListeners) {
                listener.onMessage(message);
            }
        });
    }

    public void openConferenceSocket(String callId, Map<String, String> data) {
        mExecutor.execute(() -> {
            // Both keys are required. url builds the WebSocket request, and rand is the token
            // ConfReconnector sends once the socket opens.
            if (data == null || !data.containsKey("url") || !data.containsKey("rand")) {
                Logger.e("Signaling: openConferenceSocket: failed not enough information provided");
                return;
            }
            ConfConnection conn = new ConfConnection(mExecutor, callId, data.get("url"), data.get
                    ("rand"));
            // Stored before opening so that sends and closes queued after this task can find the
            // connection while its handshake is still running.
            mConferenceConnections.put(callId, conn);
            // The listener is attached before openConnection so that any event the new connection
            // reports has somewhere to go.
            conn.setConnectionListener(this);
            conn.openConnection();
        });
    }

    public void openGWConnection(boolean secure, List<String> hosts, boolean audioTransportCC, final PCFactoryWrapper
            pcFactoryWrapper) {
        mExecutor.execute(() -> {
            // Only one gateway connection exists at a time. A new one can be opened once
            // onConnectionClosed has cleared this field.
            if (mGWConnection != null) {
                Logger.e("Signaling: openGWConnection: gateway connection already exists");
                return;
            }
            mGWConnection = new GWConnection(mExecutor);
            mGWConnection.setConnectionListener(this);
            mGWConnection.setPCFactoryWrapper(pcFactoryWrapper);
            mGWConnection.openConnection(secure, hosts, audioTransportCC);
        });
    }

    public void removeMessageListener(IMessageListener listener) {
        if (listener != null) {
            mMessageListeners.remove(listener);
        }
    }

    public void removeSignalingListener(ISignalingListener listener) {
        if (listener != null) {
            mSignalingListeners.remove(listener);
        }
    }

    public void sendConferenceMessage(String callId, WSConfMessage message) {
        // Validated on the caller's thread, so an empty or null id never reaches the executor or
        // the map lookup.
        if (callId == null || callId.isEmpty()) {
            Logger.e("Signaling: sendConferenceMessage: invalid callId");
            return;
        }
        mExecutor.execute(() -> {
            ConfConnection conConn = mConferenceConnections.get(callId);
            if (conConn == null) {
                Logger.e("Signaling: sendConferenceMessage: failed to find conference connection");
                return;
            }
            conConn.sendMessage(message);
        });
    }

    public void sendMessage(WSMessage message) {
        mExecutor.execute(() -> {
            // Messages sent while there is no gateway are logged and dropped, not held for later.
            if (mGWConnection != null) {
                mGWConnection.sendMessage(message);
            } else {
                Logger.e("Signaling: failed to send message, connection is closed");
            }
        });
    }

    public void setReconnectCheck(IReconnectCheck check) {
        // Copied to a local so the null check and the call use the same object, even if the
        // executor clears the field in between. This runs on the caller's thread and does nothing
        // when there is no gateway.
        GWConnection gwConnection = mGWConnection;
        if (gwConnection != null) {
            gwConnection.setReconnectCheck(check);
        }
    }

    /**
     * Conference messages arrive through this overload and reach the same message listeners as
     * gateway messages.
     */
    @Override
    public void onMessageReceived(IConnection connection, WSConfMessage message) {
        VoxExecutor.getInstance().smRun(() -> {  // all callbacks in this class are sent via VoxExecutor
            for (IMessageListener listener : mMessageListeners) {
                listener.onMessage(message);
            }
        });
    }
}
