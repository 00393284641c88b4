/*
 * Exercises Job under Robolectric with NetworkShadow: a JSON list of definitions is expanded into
 * one Template per SSID, in SSID order across all definitions, each with its own URL, callback id
 * and payload. The tests then run a job against a map of reachable addresses, mark inverters
 * failed and retry them, and rebuild a job from its serialized form. Each job handed to the
 * completion callback is appended to completed, so a test can check it was reported exactly once.
 */
package com.zenrevo.it.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.host.NetworkShadow;
import com.zenrevo.it.pathfinder.JobParameters.JobResultParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job, built from a template and run as WifiManager runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class JobTest {

    /**
     * The first test shows the <%id%> placeholder in a URL becoming 123456 for A.
     */
    private static final String A = "FIMER-123456";
    private static final String B = "FIMER-777";

    private CordovaHost host;
    /**
     * Receives each Job passed to the completion callback given in job(); it is never cleared, so
     * each test sees only its own jobs because the field is per instance.
     */
    private final List<Job> completed = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // A fresh host per test; its activity is the context every Job here is built with.
        host = new CordovaHost(new CordovaHost.Device(), System.out);
    }

    private Job job(String definitions) {
        // Every job is named JOB with id job-1, and each command's callback id is that id, a bar,
        // then the SSID.
        return new Job("{\"name\": \"JOB\", \"definitions\": " + definitions + "}", "job-1", host.activity, completed::add);
    }

    /**
     * First command of the template at that index; the index counts templates across all
     * definitions, not within one.
     */
    private static Template.HttpCommand command(Job job, int template) {
        return job.getTemplates().get(template).getCommandSequence().get(0);
    }

    @Test
    public void eachInverterGetsTheCommandsAddressedToIt() {
        Job job = job("[{\"ssids\": [\"" + A + "\"], \"commands\": [{\"url\": \"https://any/v1/devices/<%id%>\", \"httpMethod\": \"GET\"}]}]");
        // The host part of the template URL is replaced by the inverter's own SSID.
        assertEquals("https://" + A + "/v1/devices/123456", command(job, 0).url);
        assertEquals("job-1|" + A, command(job, 0).callbackId);
        assertEquals(Arrays.asList(A), job.getAddressees());
    }

    @Test
    public void parametersFillEachInvertersPayload() {
        // The parameter step follows the template's position in the whole job: S3 is template 2
        // and gets 5 + 2 = 7, matching getNextValue(2) in JobParameterTest.
        Job job = job("["
                + "{\"ssids\": [\"S1\", \"S2\"], \"param\": {\"type\": \"incremental_ip_address\", \"value\": \"192.168.1.255\"},"
                + " \"commands\": [{\"url\": \"https://any/ip\", \"httpMethod\": \"PUT\", \"payload\": \"{\\\"ip\\\": \\\"<%ip_address%>\\\"}\"}]},"
                + "{\"ssids\": [\"S3\"], \"param\": {\"type\": \"configure_rs_485\", \"value\": \"5\"},"
                + " \"commands\": [{\"url\": \"https://any/rs\", \"httpMethod\": \"PUT\", \"payload\": \"{\\\"address\\\": \\\"<%rs_485%>\\\"}\"}]},"
                + "{\"ssids\": [\"S4\"], \"param\": {\"type\": \"configure_rs_485\", \"value\": \"five\"},"
                + " \"commands\": [{\"url\": \"https://any/rs\", \"httpMethod\": \"PUT\", \"payload\": \"{\\\"address\\\": \\\"<%rs_485%>\\\"}\"}]},"
                + "{\"ssids\": [\"S5\"], \"param\": {\"type\": \"param_list\", \"value\": \"abcdefgh\"},"
                + " \"commands\": [{\"url\": \"https://any/list\", \"httpMethod\": \"PUT\", \"payload\": \"<%param_list%>\"}]}]");
        assertEquals("{\"ip\": \"192.168.1.255\"}", command(job, 0).payload);
        assertEquals("{\"ip\": \"192.168.2.0\"}", command(job, 1).payload);
        // The quoted <%rs_485%> placeholder is replaced, quotes included, by the bare number.
        assertEquals("{\"address\": 7}", command(job, 2).payload);
        // A value that is not a number yields the literal invalid_rs485_address instead of
        // stopping the job.
        assertEquals("{\"address\": invalid_rs485_address}", command(job, 3).payload);
        assertEquals("fgh", command(job, 4).payload);
    }

    @Test
    public void thePivotWaitsWhileOtherInvertersCanRun() {
        Job job = job("[{\"ssids\": [\"" + A + "\", \"" + B + "\"], \"commands\": [{\"url\": \"https://any/v1/x\", \"httpMethod\": \"GET\"}]}]");
        HashMap<String, String> reachable = new HashMap<>();
        reachable.put(A, "127.0.0.1:1");
        reachable.put(B, "127.0.0.1:1");
        // A is passed as the pivot SSID, so after executeJob its template is not running while B's
        // already is.
        job.setCurrentIteration(reachable, A, null, null);
        assertTrue(job.executeJob());
        assertFalse(job.getTemplates().get(0).isRunning());
        assertTrue(job.getTemplates().get(1).isRunning());
        // Once queued work settles, even the pivot's template counts as completed, and the job
        // ends both failed and completed and is reported once.
        host.settle();
        assertTrue(job.getTemplates().get(0).isCompleted());
        assertEquals(Arrays.asList(job), completed);
        assertTrue(job.isJobFailed() && job.isJobCompleted());
    }

    @Test
    public void failTellsNotFoundFromProductKeyFailuresAndRetryResetsThem() {
        Job job = job("[{\"ssids\": [\"" + A + "\", \"" + B + "\"], \"commands\": [{\"url\": \"https://any/v1/x\", \"httpMethod\": \"GET\"}]}]");
        // Both SSIDs fail; B is also in the second list, so its command gets 401 with a
        // product-key WWW-Authenticate header, while A gets 404.
        job.fail(Arrays.asList(A, B), Arrays.asList(B));
        assertEquals(404, command(job, 0).responseStatus);
        assertEquals(401, command(job, 1).responseStatus);
        assertEquals("Bearer error=\"pk\"", command(job, 1).responseHeaders.get("WWW-Authenticate"));
        assertTrue(job.isJobFailed() && job.isJobCompleted());
        assertEquals(Arrays.asList(job), completed);

        // Retry returns every failed SSID, clears the failed state and resets statuses to 0; a
        // second call then finds nothing to retry.
        assertEquals(Arrays.asList(A, B), job.reinitializeFailedTemplates());
        assertFalse(job.isJobFailed() || job.getTemplates().get(1).isFailed());
        assertEquals(0, command(job, 1).responseStatus);
        assertEquals(Arrays.asList(), job.reinitializeFailedTemplates());
    }

    @Test
    public void aSerializedOneInverterJobIsRebuilt() throws Exception {
        Job job = job("[{\"ssids\": [\"" + A + "\"], \"commands\": [{\"url\": \"https://any/v1/x\", \"httpMethod\": \"GET\"}]}]");
        // Rebuilds through the constructor that takes serialized JSON; serializing again must give
        // the identical string.
        Job rebuilt = new Job(job.serialize(), host.activity, completed::add);
        assertEquals(Arrays.asList(A), rebuilt.getAddressees());
        assertEquals(job.serialize().toString(), rebuilt.serialize().toString());
    }

    @Test
    public void theResultParserRefusesARunningJob() throws Exception {
        // A serialized job marked running makes JobResultParser throw JOB IS RUNNING!; the same
        // JSON with running false is accepted.
        JSONObject running = new JSONObject("{\"templates\": [], \"running\": true}");
        try {
            new JobResultParser(new Job(running, host.activity, completed::add));
            fail("A running job was accepted");
        } catch (Exception expected) {
            assertEquals("JOB IS RUNNING!", expected.getMessage());
        }
        new JobResultParser(new Job(running.put("running", false), host.activity, completed::add));
    }
}
