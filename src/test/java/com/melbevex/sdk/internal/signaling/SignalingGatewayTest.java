/*
 * Drives the gateway connection of the Signaling singleton against one shared GatewayStub.
 * Signaling events are recorded as strings in mEvents and messages in mMessages. Each test asserts
 * the exact order of events, and nextEvent waits up to ten seconds for each one. Teardown closes
 * the connection and takes one event, the disconnect it causes, or ten seconds of waiting if
 * already disconnected, so that no leftover event reaches the next test. The listeners are removed
 * because every test shares the same Signaling instance.
 */
package com.melbevex.sdk.internal.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melbevex.sdk.internal.call.PCFactoryWrapper;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.sdk.internal.proto.WSMessageChatIncoming;
import com.melbevex.sdk.internal.utils.VoxExecutor;
import com.melbevex.stubs.GatewayStub;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway jobs of Signaling, against the gateway stand-in of stubs/.
 */
public class SignalingGatewayTest {
    private static final GatewayStub sGateway = new GatewayStub();
    private static String sHost;

    private final Signaling mSignaling = Signaling.getInstance();
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<WSMessage> mMessages = new LinkedBlockingQueue<>();
    private final IMessageListener mMessageListener = mMessages::add;
    /**
     * Each callback adds a fixed string, with the reason appended for a disconnect, so tests
     * compare events by equality or by prefix.
     */
    private final ISignalingListener mSignalingListener = new ISignalingListener() {
        @Override
        public void onConnected() {
            mEvents.add("connected");
        }

        @Override
        public void onReconnecting() {
            mEvents.add("reconnecting");
        }

        @Override
        public void onReconnected() {
            mEvents.add("reconnected");
        }

        @Override
        public void onDisconnected(String reason) {
            mEvents.add("disconnected: " + reason);
        }
    };

    @BeforeClass
    public static void startGateway() throws Exception {
        sGateway.start(0, new File(System.getProperty("javax.net.ssl.trustStore")));
        sHost = "localhost:" + sGateway.getPort();
    }

    @AfterClass
    public static void stopGateway() {
        sGateway.shutdown();
    }

    @Before
    public void addListeners() {
        mSignaling.addSignalingListener(mSignalingListener);
        mSignaling.addMessageListener(mMessageListener);
    }

    @After
    public void closeAndRemoveListeners() throws InterruptedException {
        // Cleared first, so the event taken below is the one this close causes.
        mEvents.clear();
        mSignaling.closeConnection();
        nextEvent();
        mSignaling.removeSignalingListener(mSignalingListener);
        mSignaling.removeMessageListener(mMessageListener);
    }

    @Test
    public void connectsAndRelaysChatMessage() throws Exception {
        open(sHost);
        assertEquals("connected", nextEvent());
        assertChatRoundTrip("hello");
    }

    @Test
    public void racesPastDeadHost() throws Exception {
        // The dead host's port has no listener once its ServerSocket closed; the race must still
        // connect through the live host.
        open(deadHost(), sHost);
        assertEquals("connected", nextEvent());
    }

    @Test
    public void everyHostDeadDisconnectsAndNextOpenStartsAfresh() throws Exception {
        open(deadHost(), deadHost());
        String event = nextEvent();
        // With every host refused, the reason is the failure's Throwable.toString, which
        // VoxWebSocket.onFailure passes on and which begins with the exception's class name.
        assertTrue(event, event.startsWith("disconnected: java.net.ConnectException"));
        open(sHost);
        assertEquals("connected", nextEvent());
    }

    @Test
    public void closeEndsInOneDisconnectWhileConnectedOrRacing() throws Exception {
        open(sHost);
        assertEquals("connected", nextEvent());
        mSignaling.closeConnection();
        assertEquals("disconnected: Closed by client", nextEvent());
        // No second disconnect within a second: a close is reported once.
        assertNull(mEvents.poll(1, TimeUnit.SECONDS));

        // A close made before "connected" arrives must also end in exactly one disconnect.
        open(sHost);
        mSignaling.closeConnection();
        assertEquals("disconnected: Closed by client", nextEvent());
        assertNull(mEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void openRightAfterCloseIsNotIgnored() throws Exception {
        open(sHost);
        assertEquals("connected", nextEvent());
        // Keeps the listener thread busy while Signaling handles both requests
        VoxExecutor.getInstance().smRun(() -> LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500)));
        // With the listener thread parked for 500 ms, close and open are both requested before any
        // of their events run, and both must still take effect, in order.
        mSignaling.closeConnection();
        open(sHost);
        assertEquals("disconnected: Closed by client", nextEvent());
        assertEquals("connected", nextEvent());
    }

    @Test
    public void closeWhileReconnectingEndsTheReconnectTimer() throws Exception {
        // A separate server, so shutting it down leaves the shared one running; after shutdown,
        // reconnecting cannot succeed and keeps retrying.
        GatewayStub gateway = new GatewayStub();
        gateway.start(0, new File(System.getProperty("javax.net.ssl.trustStore")));
        open("localhost:" + gateway.getPort());
        assertEquals("connected", nextEvent());
        mSignaling.setReconnectCheck(() -> true);
        gateway.shutdown();
        assertEquals("reconnecting", nextEvent());
        mSignaling.closeConnection();
        assertEquals("disconnected: Closed by client", nextEvent());
        Thread.sleep(500);
        // java.util.Timer threads are named "Timer-" plus a number by default; none may be left
        // running after close.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("Timer-")));
    }

    @Test
    public void reconnectsToSameGatewayAfterDrop() throws Exception {
        open(sHost);
        assertEquals("connected", nextEvent());
        mSignaling.setReconnectCheck(() -> true);
        // Ends the server side of every socket while connected, so the reconnect check set above
        // is asked.
        sGateway.dropAll();
        assertEquals("reconnecting", nextEvent());
        assertEquals("reconnected", nextEvent());
        assertChatRoundTrip("after the drop");
    }

    @Test
    public void dropWithDecliningOrNoCheckDisconnects() throws Exception {
        open(sHost);
        assertEquals("connected", nextEvent());
        mSignaling.setReconnectCheck(() -> false);
        sGateway.dropAll();
        assertTrue(nextEvent().startsWith("disconnected: "));

        open(sHost);
        assertEquals("connected", nextEvent());
        sGateway.dropAll();
        assertTrue(nextEvent().startsWith("disconnected: "));
    }

    private void open(String... hosts) {
        // Every open uses the same flags and a fresh PCFactoryWrapper.
        mSignaling.openGWConnection(true, Arrays.asList(hosts), false, new PCFactoryWrapper());
    }

    private String nextEvent() throws InterruptedException {
        // Null after ten seconds with no event, so an assertEquals on it fails instead of hanging.
        return mEvents.poll(10, TimeUnit.SECONDS);
    }

    private void assertChatRoundTrip(String text) throws InterruptedException {
        // The server is expected to send back the same event, payload text and request_uuid.
        mSignaling.sendMessage(new Gson().fromJson("{\"event\":\"message\",\"payload\":{\"text\":\""
                + text + "\"},\"request_uuid\":\"r-1\"}", WSMessageChatIncoming.class));
        WSMessageChatIncoming message = (WSMessageChatIncoming) mMessages.poll(10, TimeUnit.SECONDS);
        assertEquals("message", message.getEvent());
        assertEquals(text, message.getPayload().get("text"));
        assertEquals("r-1", message.getRequestUuid());
    }

    private static String deadHost() throws Exception {
        // Binds a free port and releases it at once, so connecting to it is very likely refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "localhost:" + socket.getLocalPort();
        }
    }
}
