/*
 * Tests opening, echoing and closing of per-call conference sockets in the Signaling singleton.
 * One GatewayStub server serves the whole class, and the tests expect a CONF_hello back for each
 * one sent. Each test adds a listener that queues incoming messages. Teardown closes both call ids
 * used and waits for them to go, because the Signaling instance outlives each test.
 */
package com.melbevex.sdk.internal.signaling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbevex.sdk.internal.proto.CONF_hello;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.stubs.GatewayStub;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The conference sockets of Signaling, against the conference endpoint of the stand-in of stubs/.
 */
public class SignalingConferenceTest {
    private static final GatewayStub sServer = new GatewayStub();
    private static String sUrl;

    private final Signaling mSignaling = Signaling.getInstance();
    private final BlockingQueue<WSMessage> mMessages = new LinkedBlockingQueue<>();
    private final IMessageListener mMessageListener = mMessages::add;

    @BeforeClass
    public static void startServer() throws Exception {
        // Needs the javax.net.ssl.trustStore system property; without it, new File(null) throws
        // NullPointerException.
        sServer.start(0, new File(System.getProperty("javax.net.ssl.trustStore")));
        sUrl = "wss://localhost:" + sServer.getPort() + "/conference/1";
    }

    @AfterClass
    public static void stopServer() {
        sServer.shutdown();
    }

    @Before
    public void addListener() {
        mSignaling.addMessageListener(mMessageListener);
    }

    @After
    public void closeAndRemoveListener() throws InterruptedException {
        // Closes both call ids whether or not the test opened them, then waits, so no socket is
        // carried into the next test.
        mSignaling.closeConferenceSocket("call-a");
        mSignaling.closeConferenceSocket("call-b");
        awaitGone("call-a");
        awaitGone("call-b");
        mSignaling.removeMessageListener(mMessageListener);
    }

    @Test
    public void opensAndRelaysConferenceMessage() throws Exception {
        open("call-a", "rand-a");
        assertTrue(sendUntilEchoed("call-a"));
        assertTrue(mSignaling.hasConferenceConnection("call-a"));
    }

    @Test
    public void closedSocketGetsNothingMore() throws Exception {
        open("call-a", "rand-a");
        open("call-b", "rand-b");
        assertTrue(sendUntilEchoed("call-a"));
        assertTrue(sendUntilEchoed("call-b"));
        // Drains late echoes until half a second passes with none, so the checks below see only
        // what comes after the close.
        while (mMessages.poll(500, TimeUnit.MILLISECONDS) != null) {
            // the echoes of both sockets
        }
        mSignaling.closeConferenceSocket("call-a");
        awaitGone("call-a");
        assertFalse(mSignaling.hasConferenceConnection("call-a"));
        mSignaling.sendConferenceMessage("call-b", new CONF_hello());
        assertTrue(mMessages.poll(10, TimeUnit.SECONDS) instanceof CONF_hello);
        // Nothing more may arrive within a second; in particular, no echo comes for the closed
        // call-a.
        assertNull(mMessages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void droppedSocketIsRedone() throws Exception {
        open("call-a", "rand-a");
        assertTrue(sendUntilEchoed("call-a"));
        // Ends every socket on the server side; the same call must echo again within the ten
        // seconds that sendUntilEchoed allows.
        sServer.dropAll();
        assertTrue(sendUntilEchoed("call-a"));
    }

    @Test
    public void rejectsDataWithoutRandAndSendWithEmptyCallId() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("url", sUrl);
        mSignaling.openConferenceSocket("call-a", data);
        // Sends with an empty call id as well; the test expects no message within a second and no
        // socket for call-a.
        mSignaling.sendConferenceMessage("", new CONF_hello());
        assertNull(mMessages.poll(1, TimeUnit.SECONDS));
        assertFalse(mSignaling.hasConferenceConnection("call-a"));
    }

    private void open(String callId, String rand) {
        Map<String, String> data = new HashMap<>();
        data.put("url", sUrl);
        data.put("rand", rand);
        mSignaling.openConferenceSocket(callId, data);
    }

    /**
     * Messages sent before the socket has its hello are dropped, so this sends until one comes
     * back, for ten seconds at most.
     */
    private boolean sendUntilEchoed(String callId) throws InterruptedException {
        // 20 tries of 500 ms make the ten seconds. The first message back decides the result, and
        // clear drops the echoes of earlier sends.
        for (int i = 0; i < 20; i++) {
            mSignaling.sendConferenceMessage(callId, new CONF_hello());
            WSMessage message = mMessages.poll(500, TimeUnit.MILLISECONDS);
            if (message != null) {
                mMessages.clear();
                return message instanceof CONF_hello;
            }
        }
        return false;
    }

    private void awaitGone(String callId) throws InterruptedException {
        // Checks up to 100 times at 50 ms intervals, five seconds in all, then returns without
        // failing; callers assert separately where it matters.
        for (int i = 0; i < 100 && mSignaling.hasConferenceConnection(callId); i++) {
            Thread.sleep(50);
        }
    }
}
