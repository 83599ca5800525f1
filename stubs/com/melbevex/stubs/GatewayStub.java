/*
 * STAND-IN, for tests and tries only: the gateway is the vendor's cloud server, which can't be had
 * here. This is a small wss server on a localhost port set at start, on okhttp's MockWebServer,
 * with a certificate for localhost made by okhttp-tls. The certificate is written to a trust store
 * file; a client trusts it only when its JVM is pointed there with -Djavax.net.ssl.trustStore.
 *
 * At /platform a new connection gets {"id": "..."} as its first message; one that comes with the
 * id= of a connection issued here is taken as a reconnection; an unknown id is refused. Every
 * message a client sends goes to every open /platform socket, the sender's included.
 *
 * At any other path it is the conference server: the first frame must be a non-empty rand, answered
 * with the hello message ({"type":"CONF_hello"}); anything else closes the socket. Later messages
 * go to every socket of the same path that has had its hello, the sender's included.
 */
package com.melbevex.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class GatewayStub extends Dispatcher {
    // One certificate a JVM: clients built earlier in the same JVM keep trusting it.
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").build();

    private final MockWebServer mServer = new MockWebServer();
    private final Set<String> mIssuedIds = ConcurrentHashMap.newKeySet();
    // By path: the sockets that messages sent on that path go to.
    private final Map<String, Set<WebSocket>> mSockets = new ConcurrentHashMap<>();

    /**
     * Arguments: the port, and the trust store file to write the certificate to. Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GatewayStub <port> <trust store file>");
            System.exit(2);
        }
        new GatewayStub().start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GatewayStub: serving wss://localhost:" + args[0] + ", certificate in " + args[1]);
        Thread.currentThread().join();
    }

    /**
     * Writes the certificate to trustStore, then serves wss on localhost:port (0: any free port).
     */
    public void start(int port, File trustStore) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("gateway-stub", CERTIFICATE.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        mServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory());
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("localhost"), port);
    }

    public int getPort() {
        return mServer.getPort();
    }

    public void shutdown() {
        mServer.close();
    }

    /**
     * Drops every open socket; the ids issued stay valid for a reconnection.
     */
    public void dropAll() {
        for (Set<WebSocket> sockets : mSockets.values()) {
            for (WebSocket socket : sockets) {
                socket.close(1001, "dropped by the stand-in");
            }
            sockets.clear();
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        System.out.println("GatewayStub: connection: " + request.getTarget());
        HttpUrl url = request.getUrl();
        String path = url.encodedPath();
        if (!path.equals("/platform")) {
            return upgrade(new StubSocket(path, null));
        }
        String id = url.queryParameter("id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            mIssuedIds.add(id);
            return upgrade(new StubSocket(path, id));
        }
        if (!mIssuedIds.contains(id)) {
            return new MockResponse.Builder().code(403).build();
        }
        return upgrade(new StubSocket(path, null));
    }

    private static MockResponse upgrade(WebSocketListener listener) {
        return new MockResponse.Builder().webSocketUpgrade(listener).build();
    }

    private class StubSocket extends WebSocketListener {
        private final String mPath;
        private final String mNewId;
        private final Set<WebSocket> mPeers;

        StubSocket(String path, String newId) {
            mPath = path;
            mNewId = newId;
            mPeers = mSockets.computeIfAbsent(path, key -> ConcurrentHashMap.newKeySet());
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            if (mPath.equals("/platform")) {
                mPeers.add(webSocket);
            }
            if (mNewId != null) {
                webSocket.send("{\"id\":\"" + mNewId + "\"}");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (mPeers.contains(webSocket)) {
                for (WebSocket socket : mPeers) {
                    socket.send(text);
                }
            } else if (text.isEmpty()) {
                webSocket.close(1008, "rand expected");
            } else {
                mPeers.add(webSocket);
                webSocket.send("{\"type\":\"CONF_hello\"}");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            mPeers.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            mPeers.remove(webSocket);
        }
    }
}
