/*
 * Runs Signaling end to end from the command line: it opens the gateway connection, sends a chat
 * message and waits for one back, opens a conference socket and waits for a conference reply, then
 * closes both. Every listener callback and message callback goes through print, which logs a line
 * and also queues it in sEvents. main blocks on that queue, so each step starts only after the
 * event of the step before has arrived. A wait that runs out exits with status 1, a usage error
 * exits with 2, and success exits with 0.
 */
package com.melbevex.example;

import com.google.gson.Gson;
import com.melbevex.sdk.Melbevex;
import com.melbevex.sdk.internal.call.PCFactoryWrapper;
import com.melbevex.sdk.internal.proto.CONF_hello;
import com.melbevex.sdk.internal.proto.WSMessage;
import com.melbevex.sdk.internal.proto.WSMessageChatIncoming;
import com.melbevex.sdk.internal.signaling.ISignalingListener;
import com.melbevex.sdk.internal.signaling.Signaling;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example: Signaling used the way the SDK uses it. Arguments: the gateway host(s), then the
 * conference URL.
 */
public class SignalingExample {
    /**
     * Filled by the callbacks and drained by main; as a LinkedBlockingQueue it can take adds from
     * other threads while main waits in poll.
     */
    private static final BlockingQueue<String> sEvents = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SignalingExample <gateway host:port>... <conference wss url>");
            System.exit(2);
        }
        // Every argument but the last is a gateway host: with the arguments a b c, hosts is [a, b]
        // and c is the conference URL.
        List<String> hosts = Arrays.asList(args).subList(0, args.length - 1);
        Melbevex.subVersion = "example-1.0.0";
        Signaling signaling = Signaling.getInstance();
        signaling.addSignalingListener(new ISignalingListener() {
            @Override
            public void onConnected() {
                print("connected");
            }

            @Override
            public void onReconnecting() {
                print("reconnecting");
            }

            @Override
            public void onReconnected() {
                print("reconnected");
            }

            @Override
            public void onDisconnected(String reason) {
                print("disconnected: " + reason);
            }
        });
        signaling.addMessageListener(SignalingExample::printMessage);

        signaling.openGWConnection(true, hosts, false, new PCFactoryWrapper());
        await("connected");
        // Waits below on the "chat message" prefix that printMessage gives any incoming
        // WSMessageChatIncoming.
        signaling.sendMessage(new Gson().fromJson("{\"event\":\"message\",\"payload\":{\"text\":\"hello\"}"
                + ",\"request_uuid\":\"example-1\"}", WSMessageChatIncoming.class));
        await("chat message");

        Map<String, String> data = new HashMap<>();
        data.put("url", args[args.length - 1]);
        data.put("rand", "example-rand");
        signaling.openConferenceSocket("example-call", data);
        // A conference message sent before the server's hello is dropped: send until one is back.
        String echo = null;
        // At most 20 tries of 500 ms each, so about ten seconds before fail; the loop also stops
        // on the first queued event of any kind.
        for (int i = 0; i < 20 && echo == null; i++) {
            signaling.sendConferenceMessage("example-call", new CONF_hello());
            echo = sEvents.poll(500, TimeUnit.MILLISECONDS);
        }
        if (echo == null) {
            fail("conference message");
        }

        signaling.closeConferenceSocket("example-call");
        signaling.closeConnection();
        await("disconnected");
        System.exit(0);
    }

    private static void printMessage(WSMessage message) {
        if (message instanceof WSMessageChatIncoming) {
            WSMessageChatIncoming chat = (WSMessageChatIncoming) message;
            print("chat message: event " + chat.getEvent() + ", payload " + chat.getPayload()
                    + ", request " + chat.getRequestUuid());
        } else {
            print("conference message: " + message.getClass().getSimpleName());
        }
    }

    private static void print(String event) {
        System.out.println("example: " + event);
        sEvents.add(event);
    }

    /**
     * Throws away queued events until one starts with the given prefix, so "disconnected" matches
     * "disconnected: reason". Each wait allows ten seconds, and a longer gap ends the process.
     */
    private static void await(String event) throws InterruptedException {
        String next;
        do {
            next = sEvents.poll(10, TimeUnit.SECONDS);
            if (next == null) {
                fail(event);
            }
        } while (!next.startsWith(event));
    }

    private static void fail(String event) {
        System.err.println("example: no " + event + " came");
        System.exit(1);
    }
}
