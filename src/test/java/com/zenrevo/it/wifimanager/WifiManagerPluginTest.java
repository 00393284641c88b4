/*
 * Runs each WifiManagerPlugin action through a CordovaHost that plays Cordova's part: call runs an
 * action and returns what the plug-in sent, or null if it has not answered yet, while execute
 * returns a callback id whose later results are read with sentFor, and settle and waitFor let
 * pending work run. A Device describes the phone: networks in the air with their product keys, the
 * joined SSID, denied permissions, location off, root and mock mode. NetworkShadow is installed
 * for every test. Each test starts its own host, storing the keys of the networks in the air
 * through SecureTokenPlugin, and stop closes it afterwards.
 */
package com.zenrevo.it.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.host.NetworkShadow;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each WifiManagerPlugin action and lifecycle path, driven as Cordova drives the plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class WifiManagerPluginTest {

    /**
     * The plant's two inverters, one SSID of each naming form.
     */
    private static final String A = "ABB-90-70-65-40-2d-61";
    private static final String B = "FIMER-123456";
    /**
     * One definition covering both SSIDs with a single PUT; the payload is JSON text inside a JSON
     * string, hence the doubled escapes.
     */
    private static final String JOB = "{\"name\": \"SET_MODE\", \"definitions\": [{\"ssids\": [\"" + A + "\", \"" + B + "\"],"
            + " \"commands\": [{\"url\": \"https://inverter/v1/mode\", \"payload\": \"{\\\"mode\\\": 3}\", \"httpMethod\": \"PUT\"}]}]}";

    /**
     * Set by start and closed in stop after each test.
     */
    private CordovaHost host;

    /** The plant's two inverters are in the air, their keys are stored, the phone is on connected. */
    private CordovaHost start(String connected) throws Exception {
        // Both networks are in the air with keys PK1 and PK2; connected may be null for a phone
        // joined to no network.
        CordovaHost.Device device = new CordovaHost.Device();
        device.wifi.put(A, "PK1");
        device.wifi.put(B, "PK2");
        device.connected = connected;
        return start(device);
    }

    /**
     * Building the host and storing keys happen in this order, since keys go in through the
     * running host's SecureTokenPlugin.
     */
    private CordovaHost start(CordovaHost.Device device) throws Exception {
        host = new CordovaHost(device, System.out);
        host.start();
        // Every network in the air gets its key stored; tests then pass "*" as the key to
        // connectToWifi and it joins.
        for (String ssid : device.wifi.keySet())
            host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"" + ssid + "\", \"" + device.wifi.get(ssid) + "\", false]");
        return host;
    }

    /**
     * Returns what the plug-in sent, or null when the action has not answered yet.
     */
    private CordovaHost.Sent wifi(String action, String args) throws Exception {
        return host.call("WifiManagerPlugin", action, args);
    }

    /**
     * The plug-in answers with JSON text in the message.
     */
    private static JSONObject json(CordovaHost.Sent sent) throws Exception {
        return new JSONObject(sent.message);
    }

    @After
    public void stop() {
        // Closing here runs even when a test fails, so no host outlives its test.
        host.close();
    }

    // ------------------------------------------------------------
    // Scans
    // ------------------------------------------------------------

    @Test
    public void scanWifiAsksForPermissionsThenListsTheNetworksInTheAir() throws Exception {
        // The cast picks the String overload, since a bare null would fit both start methods; null
        // means not connected.
        start((String) null);
        CordovaHost.Sent sent = wifi("scanWifi", "[]");
        assertEquals("OK", sent.status);
        // A is listed first, at level -40 with only hasWPA2 true, and B follows.
        assertTrue(sent.message, sent.message.startsWith("[{\"level\":-40,\"SSID\":\"" + A + "\",\"BSSID\":\"02:00:00:00:00:01\",\"hasWEP\":false,\"hasWPA\":false,\"hasWPA2\":true}"));
        assertTrue(sent.message, sent.message.contains("\"SSID\":\"" + B + "\""));
    }

    @Test
    public void startScanWifiScansEveryFiveSeconds() throws Exception {
        start((String) null);
        wifi("scanWifi", "[]");
        String callbackId = host.execute("WifiManagerPlugin", "startScanWifi", new JSONArray());
        // Seven seconds cover the first scan and one more at five seconds, hence exactly two
        // results, the second sent with keepCallback so the callback stays open.
        host.waitFor(7000);
        List<CordovaHost.Sent> scans = host.sentFor(callbackId);
        assertEquals(2, scans.size());
        assertTrue(scans.get(1).keepCallback);
        assertTrue(scans.get(1).message.contains(B));
    }

    @Test
    public void stopScanWifiStopsThePeriodicScan() throws Exception {
        start((String) null);
        wifi("scanWifi", "[]");
        String callbackId = host.execute("WifiManagerPlugin", "startScanWifi", new JSONArray());
        host.settle();
        // stopScanWifi answers {} at once; 5.5 s later, past the next five-second tick, the
        // callback still holds only its first result.
        assertEquals("{}", wifi("stopScanWifi", "[]").message);
        host.waitFor(5500);
        assertEquals(1, host.sentFor(callbackId).size());
    }

    @Test
    public void deniedPermissionsAreExplainedAndAskedAgain() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.deny = true;
        start(device);
        // With permissions denied nothing is answered yet and the rationale dialog shows; pressing
        // Ok asks again, which shows exactly one more dialog.
        assertNull(wifi("scanWifi", "[]"));
        assertEquals("title: Permission needed | message: Location and Wi-Fi permissions are needed to scan for nearby inverters. | positive: Ok",
                CordovaHost.describe(CordovaHost.showingDialog()));
        int dialogs = ShadowDialog.getShownDialogs().size();
        host.click("positive");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void permanentlyDeniedPermissionsOpenTheAppSettings() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.deny = true;
        // No rationale is to be shown, so the dialog points to the app settings instead.
        device.rationale = false;
        start(device);
        String callbackId = host.execute("WifiManagerPlugin", "scanWifi", new JSONArray());
        host.settle();
        assertTrue(CordovaHost.describe(CordovaHost.showingDialog()).contains("Grant them in the app settings."));
        host.click("positive");
        // The last started activity is the app's details screen for its own package, and the scan
        // callback gets {}.
        Intent settings = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:it.abb.ABBInstallerForSolarInverters", settings.getDataString());
        assertEquals("{}", host.sentFor(callbackId).get(0).message);
    }

    @Test
    public void locationOffAsksTheUserToSwitchItOnThenScans() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.wifi.put(A, "PK1");
        device.locationOff = true;
        start(device);
        String callbackId = host.execute("WifiManagerPlugin", "scanWifi", new JSONArray());
        host.settle();
        // With location off the location settings screen opens first, and nothing is sent until an
        // activity result comes back.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.startedActivities.get(0).getAction());
        assertTrue(host.sentFor(callbackId).isEmpty());
        // Request code 201: a successful return runs the scan and lists A, a failed one sends the
        // error as the second result.
        host.activityResult(201, true);
        assertTrue(host.sentFor(callbackId).get(0).message.contains(A));
        host.activityResult(201, false);
        assertEquals("{\"err\":\"Cannot scan the wifi\"}", host.sentFor(callbackId).get(1).message);
    }

    @Test
    public void mockModeAnswersFromTheMockData() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.mock = true;
        start(device);
        // In mock mode the scan lists A although the device has no networks in the air.
        assertTrue(wifi("scanWifi", "[]").message.contains("\"SSID\":\"" + A + "\""));
        // The device's wifi map is empty, so start stored no key and A's key is added here.
        host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"" + A + "\", \"PK1\", false]");
        wifi("connectToWifi", "[\"" + A + "\", \"*\"]");
        // The plantdiscovery reply comes from the mock data with status 200 and holds A's id in
        // colon form.
        CordovaHost.Sent discovery = wifi("genericHttpGet", "[\"https://" + A + "/v1/plantdiscovery\", true, \"{}\"]");
        assertEquals(200, json(discovery).getInt("status"));
        assertTrue(json(discovery).getString("data").contains("90:70:65:40:2d:61"));
    }

    // ------------------------------------------------------------
    // Wi-Fi connection
    // ------------------------------------------------------------

    @Test
    public void connectToWifiJoinsWithTheStoredProductKey() throws Exception {
        start((String) null);
        // The first connect answers nothing yet but joins B; a second connect while on B answers
        // {} at once.
        assertNull(wifi("connectToWifi", "[\"" + B + "\", \"*\"]"));
        assertEquals(B, host.device.connected);
        assertEquals("{}", wifi("connectToWifi", "[\"" + B + "\", \"*\"]").message);
        // Switching to A leaves exactly one network callback registered.
        wifi("connectToWifi", "[\"" + A + "\", \"*\"]");
        assertEquals(A, host.device.connected);
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void connectToWifiWithAWrongKeyOffersTheInverterChooser() throws Exception {
        start((String) null);
        // A wrong key leaves the phone unjoined and opens the chooser dialog.
        wifi("connectToWifi", "[\"" + B + "\", \"wrong\"]");
        assertNull(host.device.connected);
        assertTrue(CordovaHost.describe(CordovaHost.showingDialog()).startsWith("title: Please choose an inverter to connect to"));
    }

    @Test
    public void disconnectFromWifiLeavesTheJoinedNetwork() throws Exception {
        start((String) null);
        wifi("connectToWifi", "[\"" + B + "\", \"*\"]");
        // After 1.5 s the disconnect has answered OK and the phone is on no network.
        String callbackId = host.execute("WifiManagerPlugin", "disconnectFromWifi", new JSONArray("[\"0\", 2000]"));
        host.waitFor(1500);
        assertEquals("OK", host.sentFor(callbackId).get(0).status);
        assertNull(host.device.connected);
    }

    @Test
    public void associatedSSIDNamesTheNetwork() throws Exception {
        start(A);
        // The joined SSID comes back under "ssid".
        assertEquals("{\"ssid\":\"" + A + "\"}", wifi("associatedSSID", "[]").message);
    }

    @Test
    public void rebindLastConnectedWifiBindsTheJoinedNetwork() throws Exception {
        start((String) null);
        wifi("connectToWifi", "[\"" + B + "\", \"*\"]");
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The process binding is removed by hand; rebindLastConnectedWifi answers nothing yet but
        // binds a network again.
        connectivity.bindProcessToNetwork(null);
        assertNull(wifi("rebindLastConnectedWifi", "[]"));
        assertNotNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void pickingAnInverterInTheChooserSendsTheWaitingRequest() throws Exception {
        start((String) null);
        // With no network joined the request waits unanswered while the chooser lists SSIDs;
        // picking A joins it and the waiting request then gets 200.
        String callbackId = host.execute("WifiManagerPlugin", "genericHttpGet", new JSONArray(Arrays.asList("https://" + A + "/v1/plantdiscovery", true, "{}")));
        host.settle();
        assertTrue(host.sentFor(callbackId).isEmpty());
        CharSequence[] items = shadowOf(CordovaHost.showingDialog()).getItems();
        host.click("item " + Arrays.asList(items).indexOf(A));
        assertEquals(A, host.device.connected);
        assertEquals(200, json(host.sentFor(callbackId).get(0)).getInt("status"));
    }

    @Test
    public void aChooserPickThatCannotBeJoinedOffersTheChooserAgain() throws Exception {
        start((String) null);
        // This SSID has a key but is not in the air, so picking it fails, the chooser comes back
        // and the request keeps waiting until A is picked.
        host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"FIMER-554433\", \"PK3\", false]");
        String callbackId = host.execute("WifiManagerPlugin", "genericHttpGet", new JSONArray(Arrays.asList("https://" + A + "/v1/plantdiscovery", true, "{}")));
        host.settle();
        host.click("item " + Arrays.asList(shadowOf(CordovaHost.showingDialog()).getItems()).indexOf("FIMER-554433"));
        assertTrue(host.sentFor(callbackId).isEmpty());
        host.click("item " + Arrays.asList(shadowOf(CordovaHost.showingDialog()).getItems()).indexOf(A));
        assertEquals(A, host.device.connected);
        assertEquals(200, json(host.sentFor(callbackId).get(0)).getInt("status"));
    }

    @Test
    public void cancellingTheChooserFailsTheWaitingRequest() throws Exception {
        start((String) null);
        String callbackId = host.execute("WifiManagerPlugin", "genericHttpGet", new JSONArray(Arrays.asList("https://" + A + "/v1/plantdiscovery", true, "{}")));
        host.settle();
        // Cancelling the chooser answers the waiting request with ERROR and status 500.
        host.click("negative");
        CordovaHost.Sent sent = host.sentFor(callbackId).get(0);
        assertEquals("ERROR", sent.status);
        assertEquals(500, json(sent).getInt("status"));
    }

    // ------------------------------------------------------------
    // HTTP requests to the inverters
    // ------------------------------------------------------------

    @Test
    public void genericHttpPutKeepsTheBodyOnTheInverter() throws Exception {
        start(A);
        // PUT stores the body on the inverter, and a GET of the same path returns it unchanged,
        // spacing included.
        CordovaHost.Sent put = wifi("genericHttpPut", "[\"https://" + A + "/v1/config\", true, \"{\\\"mode\\\": 1}\", \"{}\"]");
        assertEquals(200, json(put).getInt("status"));
        assertEquals("{\"mode\": 1}", json(wifi("genericHttpGet", "[\"https://" + A + "/v1/config\", true, \"{}\"]")).getString("data"));
    }

    @Test
    public void genericHttpPostReachesAnotherInverterOfThePlant() throws Exception {
        start(A);
        // While joined to A, a POST addressed to B's name still answers OK with the posted body as
        // data.
        CordovaHost.Sent post = wifi("genericHttpPost", "[\"https://" + B + "/v1/config\", true, \"{\\\"mode\\\": 2}\", \"{}\"]");
        assertEquals("OK", post.status);
        assertEquals("{\"mode\": 2}", json(post).getString("data"));
    }

    @Test
    public void genericHttpGetOfAMissingPathIsAnError() throws Exception {
        start(A);
        // A missing path answers ERROR with status 404 and the reply headers under "headers".
        CordovaHost.Sent get = wifi("genericHttpGet", "[\"https://" + A + "/v1/none\", true, \"{}\"]");
        assertEquals("ERROR", get.status);
        assertEquals(404, json(get).getInt("status"));
        assertEquals("application/json", json(get).getJSONObject("headers").getString("Content-type"));
    }

    @Test
    public void portalRootIsTheProductionPortal() throws Exception {
        start((String) null);
        // JSONObject escapes the slashes of the portal root in its output.
        assertEquals("{\"av_root\":\"https:\\/\\/m.auroravision.net\"}", wifi("portalRoot", "[]").message);
    }

    @Test
    public void erasePlantInvertersForgetsAllProductKeys() throws Exception {
        start(A);
        // Stored again with true as the third argument; after erasePlantInverters the key store
        // lists no devices.
        host.call("SecureTokenPlugin", "addOrModifyProductKey", "[\"" + A + "\", \"PK1\", true]");
        assertEquals("OK", wifi("erasePlantInverters", "[]").status);
        assertEquals("[]", host.call("SecureTokenPlugin", "devicesList", "[]").message);
    }

    // ------------------------------------------------------------
    // Jobs
    // ------------------------------------------------------------

    @Test
    public void executeJobRunsTheTemplateOnEveryInverter() throws Exception {
        start(A);
        // The job goes in as one string argument quoted by JSONObject.quote; both templates
        // complete and B then returns the PUT payload.
        JSONObject job = json(wifi("executeJob", "[true, " + JSONObject.quote(JOB) + "]"));
        assertTrue(job.toString(), job.getBoolean("completed"));
        assertEquals(2, job.getInt("templatesCompletedCount"));
        assertEquals("{\"mode\": 3}", json(wifi("genericHttpGet", "[\"https://" + B + "/v1/mode\", true, \"{}\"]")).getString("data"));
    }

    @Test
    public void retryJobRebuildsAFailedJobAndRunsItsFailedTemplates() throws Exception {
        start(A);
        // A job record already marked failed, with one template for B whose PUT got 404; retryJob
        // gets it with ignorePivotCheck set.
        String body = "{\"jobId\": \"job-1\", \"failed\": true, \"SSIDs\": \"" + B + "\", \"templates\": [{\"ssid\": \"" + B + "\","
                + " \"completed\": true, \"failed\": true, \"commands\": [{\"callbackId\": \"job-1|" + B + "\", \"url\": \"https://" + B + "/v1/mode\","
                + " \"payload\": \"{}\", \"httpMethod\": \"PUT\", \"failed\": true, \"responseStatus\": 404}]}]}";
        CordovaHost.Sent sent = wifi("retryJob", "[true, \"job-1\", " + body + ", {\"ignorePivotCheck\": true}]");
        assertEquals("OK", sent.status);
        // The single failed template is run again and completes.
        assertTrue(sent.message, json(sent).getBoolean("completed"));
        assertEquals(1, json(sent).getInt("templatesCompletedCount"));
    }

    @Test
    public void eraseJobsForgetsTheJob() throws Exception {
        start(A);
        String jobId = json(wifi("executeJob", "[true, " + JSONObject.quote(JOB) + "]")).getString("jobId");
        // eraseJobs takes null and the job id; retryJob afterwards finds no job with that id.
        assertEquals("OK", wifi("eraseJobs", "[null, \"" + jobId + "\"]").status);
        assertEquals("{\"err\":\"No Job found for JobId : " + jobId + "\"}", wifi("retryJob", "[true, \"" + jobId + "\", {}]").message);
    }

    // ------------------------------------------------------------
    // Lifecycle: the rooted-device check
    // ------------------------------------------------------------

    @Test
    public void aRootedDeviceIsToldAndTheAppCloses() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.rooted = true;
        start(device);
        // On a rooted device the dialog shows at start; pressing Ok starts an ACTION_MAIN activity
        // and finishes the app's activity.
        assertTrue(CordovaHost.describe(CordovaHost.showingDialog()).startsWith("title: Rooted device"));
        host.click("positive");
        assertEquals(Intent.ACTION_MAIN, host.startedActivities.get(0).getAction());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void stopCancelsTheConnectionTimeout() throws Exception {
        start((String) null);
        // Starting sets m_resetConnectionTimer on the WifiManager singleton, and host.stop()
        // leaves it null.
        assertNotNull(ReflectionHelpers.getField(WifiManager.getInstance(), "m_resetConnectionTimer"));
        host.stop();
        assertNull(ReflectionHelpers.getField(WifiManager.getInstance(), "m_resetConnectionTimer"));
    }

    @Test
    public void resumeChecksForRootAgain() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.rooted = true;
        start(device);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Resuming shows the root dialog exactly once more.
        host.resume();
        host.settle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }
}
