/*
 * Re-establishes a connection to one known gateway, sending the earlier connection id in the URL
 * and retrying until a transport opens, the attempts run out or an overall time limit passes.
 * start opens the first transport and arms a Timer. Each close schedules another attempt on the
 * executor after a short delay, and each open ends the process. Success, exhaustion and timeout
 * all set mEnded and report once to the result handler. mEnded is the shared flag that makes
 * queued callbacks and the timer task do nothing after the end.
 */
package com.melbevex.sdk.internal.signaling.connection;

import com.melbevex.sdk.Melbevex;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.signaling.IConnectorResult;
import com.melbevex.sdk.internal.signaling.transport.ITransport;
import com.melbevex.sdk.internal.signaling.transport.ITransportListener;
import com.melbevex.sdk.internal.signaling.transport.VoxWebSocket;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

class GWReconnector implements ITransportListener{

    /**
     * With MAX_ATTEMPTS 15 and a 2000 ms delay between a close and the next open, the delays alone
     * add up to 28 s, so the 30000 ms timer can fire before the attempts run out.
     */
    private final int MAX_ATTEMPTS = 15;
    private final int TIMEOUT = 30000;
    private final int RECONNECT_DELAY = 2000;

    private final String mConnectionId;
    private final String mGateway;

    /**
     * Incremented in reconnect before each open, so it counts the first attempt too.
     */
    private int mAttempts;

    private ScheduledFuture<?> mReconnectFuture;
    private ITransport mTransport;
    private IConnectorResult mResultHandler;
    /**
     * A java.util.Timer cannot schedule again once cancelled, so each instance serves a single
     * start.
     */
    private final Timer mTimer = new Timer();
    /**
     * Set to true by success, failure, timeout or stop; it is never cleared here.
     */
    private boolean mEnded;

    private boolean mIsHuawei;
    private String mClientRole;
    private long mSupportedFeatures;

    private final ScheduledExecutorService mExecutor;

    GWReconnector(String connectionId, String gateway, long supportedFeatures, ScheduledExecutorService executorService){
        this.mConnectionId = connectionId;
        this.mGateway = gateway;
        this.mExecutor = executorService;
        this.mSupportedFeatures = supportedFeatures;
    }

    void start(boolean isHuawei, String clientRole, IConnectorResult resultHandler){
        Logger.i("GWReconnector: start");

        this.mResultHandler = resultHandler;
        this.mIsHuawei = isHuawei;
        this.mClientRole = clientRole;

        // buildRequest reads mIsHuawei and mClientRole, so the fields above must be set before
        // this call.
        Request request = buildRequest();
        reconnect(request);
        // Overall limit for the whole reconnection process. It is handled on mExecutor, with the
        // transport callbacks, and not after the process has ended in onOpen, onClose or stop.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mExecutor.execute(() -> {
                    if (mEnded) {
                        return;
                    }
                    Logger.e("GWReconnector: reconnect timeout");
                    stop();
                    if (mResultHandler != null) {
                        mResultHandler.onTransportConnectFail("Failed to reconnect");
                    }
                });
            }
        }, TIMEOUT);
    }

    void stop(){
        Logger.i("GWReconnector: stop");
        mEnded = true;
        mTimer.cancel();
        if (mReconnectFuture != null){
            mReconnectFuture.cancel(true);
            mReconnectFuture = null;
        }
        if (mTransport != null) {
            // The listener is cleared before close so that this close does not reach onClose and
            // schedule another attempt.
            mTransport.setTransportListener(null);
            mTransport.close(1000);
        }
    }

    private Request buildRequest(){
        String platform = mIsHuawei ? "huawei" : "android";
        String version = "android-2.37.0";
        // Append the sub version only if it looks like "<name>-x.y.z"
        if (Melbevex.subVersion != null && Melbevex.subVersion.matches("^[a-z]+-(\\d{1,3}\\.){2}\\d{1,3}$")){
            version = version.concat("_").concat(Melbevex.subVersion);
        }
        // The URL is the same one GWConnector builds, plus the id parameter carrying the
        // connection id.
        return new Request.Builder().url("wss://" + mGateway + "/platform?version=5&referrer" +
                "=platform&client="+mClientRole+"&video=true&client_platform="+platform+"&im_version=2"
                +"&client_version="+version+"&id="+mConnectionId + "&features=" + mSupportedFeatures).build();
    }

    private void reconnect(final Request request){
        mAttempts++;

        // The previous transport, if any, has already been detached in onClose.
        mTransport = new VoxWebSocket("gw");
        mTransport.setTransportListener(this);

        Logger.i("GWReconnector: reconnect: created transport: "+mTransport+", for: "+mGateway);

        mTransport.open(request);
    }

    @Override
    public void onOpen(final ITransport transport) {
        mExecutor.execute(() -> {
            Logger.i("GWReconnector: onOpen: "+transport);

            // Callbacks queued before stop, which has closed the transport, start and report nothing
            if (mEnded) {
                return;
            }
            mEnded = true;
            mTimer.cancel();
            // The transport passes to the result handler; clearing mTransport means a later stop
            // does not close it.
            mTransport.setTransportListener(null);
            mTransport = null;
            mAttempts = 0;
            if (mResultHandler != null) {
                mResultHandler.onTransportConnected(transport);
            }
        });
    }

    @Override
    public void onClose(final ITransport transport, final String message) {
        mExecutor.execute(() -> {
            Logger.i("GWReconnector: onClose: "+transport);
            if (mEnded) {
                return;
            }

            // The closed transport is detached so it cannot deliver further callbacks.
            if (mTransport != null) {
                mTransport.setTransportListener(null);
                mTransport = null;
            }
            // Example: when the 15th transport closes, mAttempts is 15, so no retry is scheduled
            // and the failure is reported.
            if (mAttempts < MAX_ATTEMPTS) {
                // The future is kept so stop can cancel a pending retry, and the request is
                // rebuilt each time so the sub version is read again.
                mReconnectFuture = mExecutor.schedule(() -> {
                    reconnect(buildRequest());
                }, RECONNECT_DELAY, TimeUnit.MILLISECONDS);
            } else if (mResultHandler != null){
                mEnded = true;
                mTimer.cancel();
                mResultHandler.onTransportConnectFail("Failed to reconnect");
            }
        });
    }
}
