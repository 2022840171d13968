package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * The parseNetworkResponse tests never deliver a result, so no listener is needed.
     */
    private static final Response.Listener<JSONObject> NO_LISTENER = null;

    private static HttpRequest request(JSONObject headers) {
        return new HttpRequest(Request.Method.POST, "http://127.0.0.1/locations", new JSONObject(), headers, NO_LISTENER, null);
    }

    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), new HashMap<String, String>(), false);
    }

    @Test
    public void locationsArePostedWithTheirHeadersAndTheAnswerIsRead() throws Exception {
        TestHost.newProcess();
        final Map<String, String> received = new HashMap<>();
        // Port 0 lets the OS pick a free port; the URL below is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"saved\":2}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        final JSONObject[] answer = new JSONObject[1];
        final VolleyError[] failure = new VolleyError[1];
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
            JSONObject body = new JSONObject().put("location", new JSONObject().put("uuid", "a-1"));
            // A real Volley queue: its own threads make the call, and the answer reaches the
            // listeners through the main looper.
            RequestQueue queue = Volley.newRequestQueue(org.robolectric.RuntimeEnvironment.getApplication());
            queue.add(new HttpRequest(Request.Method.POST, url, body, new JSONObject().put("Authorization", "Bearer t"),
                    response -> answer[0] = response, error -> failure[0] = error));
            // Polls at most 500 × 10 ms = 5 s. Robolectric's main looper runs Volley's delivery
            // only when idled.
            for (int i = 0; i < 500 && answer[0] == null && failure[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            queue.stop();
        } finally {
            // In finally so the port is released even when building the request or waiting throws.
            server.stop(0);
        }

        assertNull(failure[0]);
        assertEquals(2, answer[0].getInt("saved"));
        assertEquals("POST", received.get("method"));
        assertEquals("Bearer t", received.get("authorization"));
        assertEquals("a-1", new JSONObject(received.get("body")).getJSONObject("location").getString("uuid"));
    }

    @Test
    public void statusDecidesSuccessAndEveryAnswerIsPosted() throws Exception {
        TestHost.newProcess();
        TestHost.Recorder recorder = TestHost.record();
        HttpRequest request = request(new JSONObject());

        // Accepted: 200, 204 with an empty body, and 401. Refused: 202 and 500. Each answer is
        // posted as an HttpResponse, successful or not.
        assertTrue(request.parseNetworkResponse(response(200, "{\"ok\":true}")).isSuccess());
        assertTrue(request.parseNetworkResponse(response(204, "")).isSuccess());
        // 401 passes to the listener, so the app can refresh its credentials.
        assertTrue(request.parseNetworkResponse(response(401, "denied")).isSuccess());
        assertFalse(request.parseNetworkResponse(response(202, "")).isSuccess());
        assertFalse(request.parseNetworkResponse(response(500, "boom")).isSuccess());

        // One HttpResponse per parsed answer, in parse order; the fifth is the 500, whose body is
        // kept as text.
        assertEquals(5, recorder.of(HttpResponse.class).size());
        assertEquals("boom", recorder.of(HttpResponse.class).get(4).responseText);
    }

    @Test
    public void aBodyThatIsNotJsonStillSucceedsWithAnEmptyAnswer() {
        // A 200 body that is not JSON still succeeds, with an empty object as the result rather
        // than null.
        Response<JSONObject> result = request(new JSONObject()).parseNetworkResponse(response(200, "saved"));

        assertTrue(result.isSuccess());
        assertNotNull(result.result);
        assertEquals(0, result.result.length());
    }
}
