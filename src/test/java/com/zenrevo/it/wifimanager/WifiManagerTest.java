/*
 * Drives WifiManagerPlugin through a CordovaHost under Robolectric, with NetworkShadow installed,
 * and judges it only by what the host records: the messages sent back for a callback id and the
 * text written to output. Each test calls start() first, which sets up a device with networks A
 * and B, connects it to A and registers both product keys; stop() closes the host afterwards.
 * Discovery caching is checked by counting discovery requests in that text.
 */
package com.zenrevo.it.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.host.NetworkShadow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WifiManager's rules: scan merging, plant discovery's cache, strict requests, deferred erasing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class WifiManagerTest {

    private static final String A = "ABB-90-70-65-40-2d-61";
    private static final String B = "FIMER-123456";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private CordovaHost host;

    private void start() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.wifi.put(A, "PK1");
        device.wifi.put(B, "PK2");
        device.connected = A;
        host = new CordovaHost(device, new PrintStream(output, true));
        host.start();
        host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"" + A + "\", \"PK1\", false]");
        host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"" + B + "\", \"PK2\", false]");
    }

    @After
    public void stop() {
        host.close();
    }

    private String job(String name, String ssid) {
        // JSONObject.quote turns the job into a JSON string literal, so executeJob receives it as
        // one string element of its args. The job has one definition for the given SSID with one
        // PUT command.
        return JSONObject.quote("{\"name\": \"" + name + "\", \"definitions\": [{\"ssids\": [\"" + ssid + "\"],"
                + " \"commands\": [{\"url\": \"https://inverter/v1/mode\", \"payload\": \"{}\", \"httpMethod\": \"PUT\"}]}]}");
    }

    private int discoveries() {
        // The -1 limit keeps a trailing empty piece, so text that ends in the marker still counts:
        // "xGET /v1/plantdiscovery" splits into 2 pieces, giving 1, where the default limit would
        // give 0.
        return output.toString().split("GET /v1/plantdiscovery", -1).length - 1;
    }

    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @Test
    public void thePeriodicScanKeepsAccessPointsThatWentMissingLast() throws Exception {
        start();
        host.call("WifiManagerPlugin", "scanWifi", "[]");
        // execute returns the callback id without waiting, so every later message for it, the
        // periodic scan updates included, can be read with sentFor.
        String callbackId = host.execute("WifiManagerPlugin", "startScanWifi", new JSONArray());
        host.settle();
        // The new results drop A and add an unknown network. The last update must list the two
        // seen networks by level, -30 before -60, then A with level Integer.MIN_VALUE.
        shadowOf((android.net.wifi.WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(accessPoint(B, "02:00:00:00:00:02", -30), accessPoint("NEW", "02:00:00:00:00:03", -60)));
        host.waitFor(7000);
        List<CordovaHost.Sent> scans = host.sentFor(callbackId);
        JSONArray merged = new JSONArray(scans.get(scans.size() - 1).message);
        assertEquals(3, merged.length());
        assertEquals(B, merged.getJSONObject(0).getString("SSID"));
        assertEquals("NEW", merged.getJSONObject(1).getString("SSID"));
        assertEquals(A, merged.getJSONObject(2).getString("SSID"));
        assertEquals(Integer.MIN_VALUE, merged.getJSONObject(2).getInt("level"));
    }

    @Test
    public void aStrictRequestToAnUndiscoveredHostIsABadGateway() throws Exception {
        start();
        // FIMER-000000 is not one of the device's networks, and with strict true the call ends in
        // ERROR with status 502.
        CordovaHost.Sent sent = host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://FIMER-000000/v1/x\", true, \"{\\\"strict\\\": true}\"]");
        assertEquals("ERROR", sent.status);
        assertEquals(502, new JSONObject(sent.message).getInt("status"));
    }

    @Test
    public void theDiscoveredPlantServesSixteenLookUps() throws Exception {
        start();
        // The first request discovers and the next sixteen reuse its result, so 17 requests give 1
        // discovery and the 18th gives the second.
        for (int i = 0; i < 17; i++)
            host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://" + B + "/v1/x\", true, \"{}\"]");
        assertEquals(1, discoveries());
        host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://" + B + "/v1/x\", true, \"{}\"]");
        assertEquals(2, discoveries());
    }

    @Test
    public void anEthernetConfigurationJobMakesTheNextRequestDiscoverAgain() throws Exception {
        start();
        host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://" + B + "/v1/x\", true, \"{}\"]");
        // After a SET_MODE job and one request the count is 2; an ETH_CONFIG job and one request
        // then add two more, for 4.
        host.call("WifiManagerPlugin", "executeJob", "[true, " + job("SET_MODE", A) + "]");
        host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://" + B + "/v1/x\", true, \"{}\"]");
        assertEquals(2, discoveries());
        host.call("WifiManagerPlugin", "executeJob", "[true, " + job("ETH_CONFIG", A) + "]");
        host.call("WifiManagerPlugin", "genericHttpGet", "[\"https://" + B + "/v1/x\", true, \"{}\"]");
        assertEquals(4, discoveries());
    }

    @Test
    public void erasingThePlantDuringAJobIsDoneWhenTheJobEnds() throws Exception {
        start();
        host.call("WifiManagerPlugin", "scanWifi", "[]");
        // execute starts the job and returns its callback id, so the erase below is requested
        // while the job runs.
        String callbackId = host.execute("WifiManagerPlugin", "executeJob", new JSONArray("[true, " + job("SET_MODE", A) + "]"));
        assertEquals("OK", host.call("WifiManagerPlugin", "erasePlantInverters", "[]").status);
        // The job's first message has noStore set, and devicesList is empty once the job is over.
        JSONObject job = new JSONObject(host.sentFor(callbackId).get(0).message);
        assertTrue(job.getBoolean("noStore"));
        assertEquals("[]", host.call("SecureTokenPlugin", "devicesList", "[]").message);
    }
}
