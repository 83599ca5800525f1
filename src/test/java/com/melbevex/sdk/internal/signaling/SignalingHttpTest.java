/*
 * Checks that a request given to Signaling.getInstance().makeHttpRequest reaches a local
 * MockWebServer and that its Callback gets the queued 201 status and body. Both callbacks report
 * into a blocking queue that the test thread reads with a timeout.
 */
package com.melbevex.sdk.internal.signaling;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class SignalingHttpTest {
    @Test
    public void httpRequestReachesCallbackWithStatusAndBody() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().code(201).body("created").build());
            server.start();
            Signaling.getInstance().makeHttpRequest(new Request.Builder().url(server.url("/items")).build(),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            results.add("failure: " + e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            results.add(response.code() + " " + response.body().string());
                        }
                    });
            // poll returns null after 10 seconds if no callback has run, so the test fails instead
            // of hanging; an onFailure result shows its exception text in the assertion message.
            assertEquals("201 created", results.poll(10, TimeUnit.SECONDS));
        }
    }
}
