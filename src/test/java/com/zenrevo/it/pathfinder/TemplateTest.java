/*
 * Runs Template command sequences under Robolectric against a local inverter server started by
 * InverterStandIn, whose request log is captured in requests. start signs a user in, stores the
 * inverter's product key and an inverter token, so decorated requests have credentials to carry.
 * run builds a template for the single SSID, binds it to the server's address with init, starts it
 * and lets queued work settle; the listener records completions and failed-command errors. The
 * tests cover stopping on a failed command, refusing an unknown HTTP method, keeping responses
 * through serialization and choosing headers by request type.
 */
package com.zenrevo.it.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.host.InverterStandIn;
import com.zenrevo.it.host.NetworkShadow;
import com.zenrevo.it.secureToken.SecureTokenServer;
import com.zenrevo.it.util.Callback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Template: one inverter's command sequence, against a stand-in inverter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class TemplateTest {

    private static final String INVERTER = "FIMER-123456";

    /**
     * Every request the server receives is printed here; assertions search this text for method,
     * path and headers.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private final List<String> completed = new ArrayList<>();
    private final List<JSONObject> failedCommands = new ArrayList<>();
    private CordovaHost host;
    private InverterStandIn inverter;

    /**
     * Collects the SSID of each completed sequence and the error JSON of each failed command.
     */
    private final Template.TemplateListener listener = new Template.TemplateListener() {
        @Override
        public void onTemplateSequenceCompleted(String ssid) {
            completed.add(ssid);
        }

        @Override
        public void onTemplateSequenceFailed(JSONObject template, JSONObject error) {
            failedCommands.add(error);
        }
    };

    @Before
    public void start() throws Exception {
        host = new CordovaHost(new CordovaHost.Device(), System.out);
        // One inverter keyed PK1; the PrintStream has autoflush on, so the log is current when a
        // test reads it.
        inverter = InverterStandIn.startPlant(Collections.singletonMap(INVERTER, "PK1"), new PrintStream(requests, true)).get(0);
        // PK1 matches the key given to the server, which is what lets an inv request carry a
        // product key the log marks right.
        SecureTokenServer.addInverterPK(host.activity, INVERTER, "PK1", false);
        // The login result is ignored; the tests rely only on the state it leaves behind.
        SecureTokenServer.getInstance(host.activity).doLogin(new Callback() {
            @Override public void success(PluginResult response) { }
            @Override public void error(PluginResult response) { }
        }, "ann", "portal-token", null);
        SecureTokenServer.getInstance(host.activity).addInverterToken("ann", "443", "inverter-token");
    }

    @After
    public void stop() {
        inverter.stop();
    }

    private Template run(String commands) throws Exception {
        Template template = new Template(new JSONObject("{\"ssid\": \"" + INVERTER + "\", \"commands\": " + commands + "}"),
                new WeakReference<>(host.activity), null, listener, null);
        template.init(null, listener, null, inverter.address());
        // True means the sequence started; settle then lets its requests and responses complete
        // before the template is inspected.
        assertTrue(template.executeSequence());
        host.settle();
        return template;
    }

    /**
     * Builds one command JSON: GET carries an empty payload and other methods {}, and config goes
     * in as a quoted JSON string, not an object.
     */
    private static String command(String id, String method, String path, String config) {
        return "{\"callbackId\": \"" + id + "\", \"url\": \"https://" + INVERTER + path + "\", \"httpMethod\": \"" + method
                + "\", \"payload\": \"" + (method.equals("GET") ? "" : "{}") + "\", \"config\": " + JSONObject.quote(config) + "}";
    }

    @Test
    public void aFailedCommandStopsTheSequence() throws Exception {
        // The GET path answers 404, so the PUT after it must never reach the server.
        Template template = run("[" + command("t|1", "GET", "/v1/missing", "{}") + ", " + command("t|1", "PUT", "/v1/mode", "{}") + "]");
        assertTrue(template.isFailed());
        assertEquals(1, failedCommands.size());
        assertEquals(404, failedCommands.get(0).getInt("responseStatus"));
        assertEquals("https://" + INVERTER + "/v1/missing", failedCommands.get(0).getString("url"));
        // The log is also the assertion message, so a failure shows every request that was made.
        assertTrue(requests.toString(), !requests.toString().contains("PUT"));
    }

    @Test
    public void aCommandWithAnUnknownMethodIsNotSent() throws Exception {
        // The method is lower-case get, which the template refuses: executeSequence returns false
        // and the server log stays empty.
        Template template = new Template(new JSONObject("{\"ssid\": \"" + INVERTER + "\", \"commands\": ["
                + command("t|1", "get", "/v1/mode", "{}") + "]}"), new WeakReference<>(host.activity), null, listener, null);
        template.init(null, listener, null, inverter.address());
        assertFalse(template.executeSequence());
        host.settle();
        assertEquals("", requests.toString());
    }

    @Test
    public void aSerializedTemplateKeepsItsResponses() throws Exception {
        // Both commands succeed, so the sequence reports one completion for the SSID.
        Template template = run("[" + command("t|1", "PUT", "/v1/mode", "{}") + ", " + command("t|1", "GET", "/v1/mode", "{}") + "]");
        assertEquals(Collections.singletonList(INVERTER), completed);
        JSONObject serialized = template.serialize();
        // The GET's status and body are stored in the serialized command and survive a
        // parse-and-serialize round trip unchanged.
        assertEquals(200, serialized.getJSONArray("commands").getJSONObject(1).getInt("responseStatus"));
        assertEquals("{}", serialized.getJSONArray("commands").getJSONObject(1).getString("responseMessage"));
        Template parsed = new Template(serialized, new WeakReference<>(host.activity), null, listener, null);
        assertEquals(serialized.toString(), parsed.serialize().toString());
    }

    @Test
    public void requestsAreDecoratedByTheirType() throws Exception {
        // requestType in each command's config picks its headers: inv gets a product key and a
        // bearer token, av only a bearer token, and any other type neither.
        run("[" + command("t|1", "PUT", "/inv", "{\"requestType\": \"inv\"}") + ", "
                + command("t|1", "PUT", "/av", "{\"requestType\": \"av\"}") + ", "
                + command("t|1", "PUT", "/other", "{\"requestType\": \"undecorated\"}") + "]");
        String log = requests.toString();
        assertTrue(log, log.contains("PUT /inv x-authorize-pk:right Authorization:Bearer"));
        assertTrue(log, log.contains("PUT /av x-authorize-pk:none Authorization:Bearer"));
        assertTrue(log, log.contains("PUT /other x-authorize-pk:none Authorization:none"));
    }
}
