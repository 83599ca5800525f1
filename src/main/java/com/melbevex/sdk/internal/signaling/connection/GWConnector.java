/*
 * Races WebSocket connections to a list of gateway addresses and hands the first one that opens to
 * the result callback. start queues the addresses and schedules a repeating task on the shared
 * executor; each run takes the next address, opens a transport and arms a timeout that drops it if
 * it does not open in time. Transport callbacks are re-posted onto the same executor as the
 * attempt and timeout tasks. On the first open, further attempts and the other candidates are
 * cancelled and closed. When no addresses or candidates remain, a failure is reported, and stop
 * tears everything down and drops the callback.
 */
package com.melbevex.sdk.internal.signaling.connection;

import com.melbevex.sdk.Melbevex;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.signaling.IConnectorResult;
import com.melbevex.sdk.internal.signaling.transport.ITransport;
import com.melbevex.sdk.internal.signaling.transport.ITransportListener;
import com.melbevex.sdk.internal.signaling.transport.VoxWebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

class GWConnector implements ITransportListener{

    /**
     * All in milliseconds: the first attempt runs 50 ms after start, later attempts follow 3000 ms
     * after the previous run ends (fixed delay), and each candidate gets 6000 ms to open.
     */
    private final int CONNECT_START_DELAY = 50;
    private final int GATEWAY_OPENING_DELAY = 3000;
    private final int GATEWAY_OPENING_TIMEOUT = 6000;

    /**
     * Handle of the repeating attempt task, cancelled by stopFuture once a transport opens or on
     * stop.
     */
    private ScheduledFuture<?> mGatewayFuture;
    private Runnable mGatewayConnectRunnable;

    private final List<String> mPendingServers = new ArrayList<>();
    /**
     * Candidates still opening, each mapped to its timeout task so the timeout can be cancelled
     * when the candidate opens, closes or is stopped.
     */
    private final Map<ITransport, ScheduledFuture<?>> mTransportCandidates = new HashMap<>();

    private IConnectorResult mConnectorResult;
    private final ScheduledExecutorService mExecutor;
    /**
     * Set on the first successful open; after that, further opens are ignored and closes no longer
     * start new attempts.
     */
    private boolean mFirstConnect;

    GWConnector(ScheduledExecutorService executorService){
        mGatewayFuture = null;
        mExecutor = executorService;
    }

    void start(List<String> gateways, String clientRole, boolean isHuawei, long requestFeatures,
               IConnectorResult connectorResult){
        // Addresses are tried in list order, and a duplicate address is simply tried again.
        mPendingServers.addAll(gateways);
        mConnectorResult = connectorResult;
        String version = "android-2.37.0";
        // Append the sub version only if it looks like "<name>-x.y.z"
        if (Melbevex.subVersion != null && Melbevex.subVersion.matches("^[a-z]+-(\\d{1,3}\\.){2}\\d{1,3}$")){
            // For example, subVersion "unity-1.2.3" gives "android-2.37.0_unity-1.2.3", while
            // "Unity-1.2.3" fails the lowercase check and is left out.
            version = version.concat("_").concat(Melbevex.subVersion);
        }
        String platform = isHuawei ? "huawei" : "android";
        Logger.i("GWConnector: start: version: " + version);

        final String clientVersion = version;
        mGatewayConnectRunnable = () -> {
            // At most two gateways are tried at the same time
            if (mPendingServers.isEmpty() || mTransportCandidates.size() >= 2) {
                Logger.w("GWConnector: start: skip attempt due to pending servers: " + mPendingServers.size()
                        + ", transport candidates: "+ mTransportCandidates.size());
                return;
            }
            // Removing the head means each queued address is used for exactly one attempt.
            String address = mPendingServers.remove(0);
            Logger.i("GWConnector: start: creating transport for: "+address);
            Request request = new Request.Builder()
                    .url("wss://" + address + "/platform?version=5&referrer=platform&client=" + clientRole + "&video=true&client_platform=" + platform + "&im_version=2&client_version=" + clientVersion + "&features="
                            +requestFeatures).build();
            ITransport transport = new VoxWebSocket("gw");
            // The listener is set before open so that onOpen and onClose for this candidate reach
            // this connector.
            transport.setTransportListener(this);

            Logger.i("GWConnector: start: created transport: "+Integer.toHexString(transport.hashCode())+", for: "+address);

            transport.open(request);
            // Drops the candidate if it does not open in time
            ScheduledFuture<?> future = mExecutor.schedule(() -> {
                // Code 1000 is the WebSocket normal closure; the listener is detached so this
                // close does not come back through onClose and start another attempt.
                transport.close(1000);
                transport.setTransportListener(null);
                mTransportCandidates.remove(transport);
                // Failure is reported only when nothing is left to try or still opening.
                if (mPendingServers.isEmpty() && mTransportCandidates.isEmpty() && mConnectorResult != null) {
                    mConnectorResult.onTransportConnectFail("Internal error");
                }
            }, GATEWAY_OPENING_TIMEOUT, TimeUnit.MILLISECONDS);
            // The candidate is stored with its timeout so onOpen, onClose and stop can cancel it.
            mTransportCandidates.put(transport, future);
        };
        try{
            // The task keeps running until cancelled; once the list is empty or two candidates are
            // open, each run only logs and returns.
            mGatewayFuture = mExecutor.scheduleWithFixedDelay(mGatewayConnectRunnable,
                    CONNECT_START_DELAY, GATEWAY_OPENING_DELAY, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e){
            Logger.e("GWConnector: start: failed to schedule connect operation: " + e.getMessage());
            // If the executor has been shut down, no attempt can run, so the failure is reported
            // at once.
            if (mConnectorResult != null){
                mConnectorResult.onTransportConnectFail("Internal error");
            }
        }
    }

    void stop() {
        Logger.i("GWConnector: stop");
        stopFuture();
        for (Map.Entry<ITransport, ScheduledFuture<?>> entry : mTransportCandidates.entrySet()) {
            entry.getValue().cancel(true);
            entry.getKey().close(1000);
            entry.getKey().setTransportListener(null);
        }
        mTransportCandidates.clear();
        mPendingServers.clear();
        // Clearing the callback means callback tasks already queued on the executor report nothing
        // after stop.
        mConnectorResult = null;
    }

    private void stopFuture(){
        if (mGatewayFuture != null){
            mGatewayFuture.cancel(true);
            mGatewayFuture = null;
        }
    }

    @Override
    public void onOpen(final ITransport transport) {
        // The work is re-posted so it runs on the executor, alongside the attempt and timeout
        // tasks.
        mExecutor.execute(() -> {
            Logger.i("GWConnector: onOpen: "+Integer.toHexString(transport.hashCode()));

            if (!mFirstConnect) {
                mFirstConnect = true;
                stopFuture();
                // The winner's timeout is cancelled as well, but the winner itself is kept open
                // and keeps this connector as its listener.
                for (Map.Entry<ITransport, ScheduledFuture<?>> entry : mTransportCandidates.entrySet()) {
                    entry.getValue().cancel(true);
                    if (entry.getKey() != transport) {
                        Logger.i("GWConnector: onOpen: closing transport: "+Integer.toHexString(entry.getKey().hashCode()));
                        entry.getKey().close(1000);
                        entry.getKey().setTransportListener(null);
                    }
                }
                mTransportCandidates.clear();
                if (mConnectorResult != null) {
                    // Ownership of the opened transport passes to the result handler here.
                    mConnectorResult.onTransportConnected(transport);
                }
            } else {
                Logger.i("GWConnector: onOpen: transport is already selected");
            }
        });

    }

    @Override
    public void onClose(final ITransport transport, final String message) {
        mExecutor.execute(() -> {
            Logger.i("GWConnector: onClose: "+Integer.toHexString(transport.hashCode()));

            if (!mFirstConnect) {
                // Only a close before the first open counts as a failed candidate; its timeout is
                // no longer needed.
                ScheduledFuture<?> future = mTransportCandidates.remove(transport);
                if (future != null) {
                    future.cancel(true);
                }
                // The next address is tried right away instead of waiting for the fixed delay; the
                // runnable itself skips if no address is left or two candidates are already open.
                mExecutor.execute(mGatewayConnectRunnable);
            }
            transport.setTransportListener(null);
            // Once a transport has been selected, both collections are empty, so a later close of
            // that transport is reported here as a failure with its close message.
            if (mPendingServers.isEmpty() && mTransportCandidates.isEmpty() && mConnectorResult != null) {
                mConnectorResult.onTransportConnectFail(message);
            }
        });
    }
}
