/*
 * Wraps one OkHttp WebSocket per instance; open starts it on the shared client with this object as
 * its WebSocketListener. Two flags cover the end. mClosing drops frames as soon as we close.
 * mEnded is set under the lock by the first of onClosing or onFailure, so the transport listener
 * hears the end once. Delivering and buffering frames share this object's lock with
 * setMessageListener, so a listener set mid-stream gets all buffered frames before any new one.
 */
package com.melbevex.sdk.internal.signaling.transport;

import com.melbevex.sdk.internal.Logger;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * ITransport on an OkHttp WebSocket. Callbacks come on OkHttp's threads. Every end of the socket
 * (a failed connect, a failure, the server's close, our own close) reaches the transport listener
 * once. Text frames that come while no message listener is set are kept for the next one, so none
 * is lost while a connector hands the socket over; none is passed on after close or the end.
 */
public class VoxWebSocket extends WebSocketListener implements ITransport {
    /**
     * One client for all sockets, so they share its threads and connection pool.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private final String mId;
    private final List<String> mPendingMessages = new ArrayList<>();
    /**
     * volatile because OkHttp threads read it without the lock.
     */
    private volatile ITransportListener mTransportListener;
    private ITransportMessageListener mMessageListener;
    private WebSocket mWebSocket;
    private boolean mClosing;
    private boolean mEnded;

    public VoxWebSocket(String id) {
        mId = id;
    }

    @Override
    public void open(Request request) {
        mWebSocket = sClient.newWebSocket(request, this);
    }

    @Override
    public synchronized void close(int code) {
        mClosing = true;
        if (mWebSocket != null) {
            // Sends a close frame; the end is reported later through onClosing or onFailure.
            // Before open, only the flag is set.
            mWebSocket.close(code, null);
        }
    }

    @Override
    public boolean sendMessage(String message) {
        // False before open, or when OkHttp refuses the text, such as after close.
        return mWebSocket != null && mWebSocket.send(message);
    }

    @Override
    public void setTransportListener(ITransportListener listener) {
        mTransportListener = listener;
    }

    @Override
    public synchronized void setMessageListener(ITransportMessageListener listener) {
        mMessageListener = listener;
        if (listener != null) {
            for (String message : mPendingMessages) {
                listener.onMessage(this, message);
            }
            mPendingMessages.clear();
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getAddress() {
        HttpUrl url = mWebSocket.request().url();
        // HttpUrl gives the scheme's default when the URL names no port, so a wss URL without one
        // yields port 443.
        return url.host() + ":" + url.port();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        ITransportListener listener = mTransportListener;
        if (listener != null) {
            listener.onOpen(this);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        if (mClosing || mEnded) {
            return;
        }
        if (mMessageListener != null) {
            mMessageListener.onMessage(this, text);
        } else {
            mPendingMessages.add(text);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close with a normal close so the closing handshake completes.
        webSocket.close(1000, null);
        ended(reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        ended(t.toString());
    }

    private void ended(String reason) {
        // Only the first end goes on. The listener is called outside the lock, so it never runs
        // while holding this object.
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
        }
        Logger.i("VoxWebSocket: ended: " + mId + ", " + reason);
        ITransportListener listener = mTransportListener;
        if (listener != null) {
            listener.onClose(this, reason);
        }
    }
}
