/*
 * Exercises EmbeddedHttpAsyncTask directly rather than through a plug-in:
 * convertToHttpAsynkTaskBody builds the JSON request body, doInBackground is called synchronously
 * on it, and the returned ResponseData is checked for status code, message and url. Before each
 * test, start builds a Robolectric activity and clears the static MockEnabled flag, and only then
 * constructs the task, so requests go to real sockets. Failures are provoked only on loopback: a
 * port with no listener, and a ServerSocket that is never accepted from or answered. Header
 * decorators are checked against an InverterStandIn whose request log shows which headers arrived.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrevo.it.host.InverterStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The HTTP task's request body, the answers it builds for failures, and its header decorators. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedHttpAsyncTaskTest {

    /**
     * A new task for each test, since JUnit creates a new instance per test method; decorators
     * added by one test never reach another.
     */
    private EmbeddedHttpAsyncTask task;

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MockEnabled is static and shared by every task, so it is reset before this task is
        // built.
        EmbeddedHttpAsyncTask.MockEnabled = false;
        task = new EmbeddedHttpAsyncTask(activity, "cb");
    }

    private static EmbeddedHttpAsyncTask.HeaderDecorator header(String name, boolean available) {
        return new EmbeddedHttpAsyncTask.HeaderDecorator() {
            @Override public boolean isAvailable() { return available; }
            @Override public String getHeaderName() { return name; }
            @Override public String getHeaderValue() { return "Bearer t"; }
        };
    }

    @Test
    public void theRequestBodyMapsTheHostName() throws Exception {
        // A literal IP with no mapping goes under "host" and no "hostname" is set; the JSON text
        // in the first argument is merged in, as requestType shows.
        JSONObject ip = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody("{\"requestType\": \"av\"}", "https://127.0.0.1:8443/x", null, "GET");
        assertEquals("127.0.0.1", ip.getString("host"));
        assertFalse(ip.has("hostname"));
        assertEquals("av", ip.getString("requestType"));
        HashMap<String, String> mapping = new HashMap<>();
        mapping.put("INV", "127.0.0.2");
        // A mapping replaces a matching host name: INV becomes 127.0.0.2.
        assertEquals("127.0.0.2", EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://INV/x", null, "GET", mapping).getString("host"));
        // The "*" key is the fallback for names the mapping lacks, so OTHER resolves to 127.0.0.3.
        mapping.put("*", "127.0.0.3");
        assertEquals("127.0.0.3", EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://OTHER/x", null, "GET", mapping).getString("host"));
        // Given a DNS-SD service type, key and value instead of a mapping, the name stays
        // unresolved under "hostname", with no "host", and the lookup parameters go into a "dnssd"
        // object.
        JSONObject unmapped = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://OTHER/x", null, "GET", "_https._tcp.", "typeId", "v");
        assertEquals("OTHER", unmapped.getString("hostname"));
        assertFalse(unmapped.has("host"));
        assertEquals("_https._tcp.", unmapped.getJSONObject("dnssd").getString("serviceType"));
    }

    @Test
    public void failuresAreAnsweredWithTheirCodes() throws Exception {
        // A null body is a client error, 400.
        assertEquals(400, task.doInBackground((JSONObject) null).statusCode);
        // A body with a method but no url is also 400, tagged [0x006].
        EmbeddedHttpAsyncTask.ResponseData noUrl = task.doInBackground(new JSONObject("{\"httpMethod\": \"GET\"}"));
        assertEquals(400, noUrl.statusCode);
        assertTrue(noUrl.message, noUrl.message.contains("[0x006]"));
        // The method is case sensitive: "get" is rejected with 400.
        EmbeddedHttpAsyncTask.ResponseData lowerCase = task.doInBackground(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://INV/x", null, "get"));
        assertEquals(400, lowerCase.statusCode);
        // An unknown scheme is not a 400 but a 500 tagged [0x008].
        EmbeddedHttpAsyncTask.ResponseData badScheme = task.doInBackground(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "foo://INV/x", null, "GET"));
        assertEquals(500, badScheme.statusCode);
        assertTrue(badScheme.message, badScheme.message.contains("[0x008]"));
        // Nothing listens on loopback port 1, so the connection is refused and the answer is 500
        // tagged [0x013].
        EmbeddedHttpAsyncTask.ResponseData refused = task.doInBackground(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://127.0.0.1:1/x", null, "GET"));
        assertEquals(500, refused.statusCode);
        assertTrue(refused.message, refused.message.contains("[0x013]"));
        // With a backlog of 1 the kernel completes the TCP handshake, but nothing ever reads or
        // writes, so the plain-http request waits until the body's timeout of 300 runs out and
        // comes back as 408 tagged [0x011].
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/x";
            EmbeddedHttpAsyncTask.ResponseData late = task.doInBackground(EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody("{\"timeout\": \"300\"}", url, null, "GET"));
            assertEquals(408, late.statusCode);
            assertTrue(late.message, late.message.contains("[0x011]"));
        }
    }

    @Test
    public void onlyAvailableHeadersAreSent() throws Exception {
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        InverterStandIn inverter = InverterStandIn.startPlant(Collections.singletonMap("INV", "PK1"), new PrintStream(requests, true)).get(0);
        try {
            // One available and one unavailable decorator: the log line below shows
            // x-authorize-pk:none, so only Authorization went out.
            task.addDecorator(header("Authorization", true));
            task.addDecorator(header("x-authorize-pk", false));
            EmbeddedHttpAsyncTask.ResponseData response = task.doInBackground(
                    EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, "https://INV/v1/x", null, "GET", "INV", inverter.address()));
            assertEquals("https://" + inverter.address() + "/v1/x", response.url);
            assertEquals(401, response.statusCode);
            assertTrue(requests.toString(), requests.toString().contains("GET /v1/x x-authorize-pk:none Authorization:Bearer"));
        } finally {
            inverter.stop();
        }
    }
}
