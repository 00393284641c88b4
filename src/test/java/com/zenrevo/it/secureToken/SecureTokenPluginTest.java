/*
 * Calls each SecureTokenPlugin action through CordovaHost.call as Cordova's bridge would, with the
 * arguments as a JSON array string, and checks the status and message sent back. ok and error
 * assert the status and return the message. Each test starts a fresh host, which stop closes
 * afterwards. The actions cover sign-in and sign-out, EULA approval, password, portal and inverter
 * tokens, product keys kept in two views chosen by a boolean argument, and the update offer shown
 * on resume.
 */
package com.zenrevo.it.secureToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.host.NetworkShadow;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each SecureTokenPlugin action through execute, as Cordova's bridge calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class SecureTokenPluginTest {

    /**
     * Set by start, so stop can close whichever host the test created.
     */
    private CordovaHost host;

    private CordovaHost start(CordovaHost.Device device) throws Exception {
        host = new CordovaHost(device, System.out);
        host.start();
        return host;
    }

    private String ok(String action, String args) throws Exception {
        CordovaHost.Sent sent = host.call("SecureTokenPlugin", action, args);
        // The assertion message names the action and its arguments, so a failure shows which call
        // it was.
        assertEquals(action + " " + args, "OK", sent.status);
        return sent.message;
    }

    private String error(String action, String args) throws Exception {
        CordovaHost.Sent sent = host.call("SecureTokenPlugin", action, args);
        assertEquals(action + " " + args, "ERROR", sent.status);
        return sent.message;
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void loginSignsTheUserInWithPortalTokenAndPassword() throws Exception {
        start(new CordovaHost.Device());
        // login takes user, AV token and password; getAVAccessToken with null answers for the
        // signed-in user.
        assertEquals("{\"user\":\"ann\"}", ok("login", "[\"ann\", \"av-1\", \"pw\"]"));
        assertEquals("{\"token\":\"av-1\"}", ok("getAVAccessToken", "[null]"));
        assertEquals("pw", SecureTokenServer.getInstance(host.activity).getUserPassword("ann"));
        // All-null arguments fail with a message that contains ERR.
        assertTrue(error("login", "[null, null, null]").contains("ERR"));
    }

    @Test
    public void logoutForgetsTheUsersDataOnlyWhenAsked() throws Exception {
        start(new CordovaHost.Device());
        ok("login", "[\"ann\", \"av-1\", \"pw\"]");
        // logout(false) signs ann out, so a null-user lookup fails, yet ann's token is still found
        // by name.
        assertEquals("OK", ok("logout", "[false]"));
        error("getAVAccessToken", "[null]");
        assertEquals("{\"token\":\"av-1\"}", ok("getAVAccessToken", "[\"ann\"]"));
        ok("login", "[\"ann\", null, null]");
        // logout(true) forgets ann's data, so even a lookup by name then fails.
        ok("logout", "[true]");
        error("getAVAccessToken", "[\"ann\"]");
    }

    @Test
    public void approveEulaNeedsAUser() throws Exception {
        start(new CordovaHost.Device());
        // With no one signed in and no user argument, approval fails.
        error("approveEula", "[\"EULA\", null, \"2\"]");
        ok("login", "[\"ann\", null, null]");
        // The reply echoes the EULA text and its version.
        assertEquals("{\"eula\":\"EULA\",\"version\":\"2\"}", ok("approveEula", "[\"EULA\", null, \"2\"]"));
        error("approveEula", "[null, \"bob\", \"2\"]");
    }

    @Test
    public void setNewUserPasswordRefusesAnEmptyOne() throws Exception {
        start(new CordovaHost.Device());
        ok("login", "[\"ann\", null, \"pw\"]");
        assertEquals("{}", ok("setNewUserPassword", "[\"new\", null]"));
        // An empty password is refused and the stored password stays the one set just before.
        assertEquals("{\"ERR\":\"Password not updated.\"}", error("setNewUserPassword", "[\"\", null]"));
        assertEquals("new", SecureTokenServer.getInstance(host.activity).getUserPassword("ann"));
    }

    @Test
    public void getAVAccessTokenOfAUserWithoutOne() throws Exception {
        start(new CordovaHost.Device());
        ok("login", "[\"ann\", \"av-1\", null]");
        assertEquals("{\"token\":\"av-1\"}", ok("getAVAccessToken", "[\"ann\"]"));
        // bob never signed in and has no token, so the lookup fails.
        error("getAVAccessToken", "[\"bob\"]");
    }

    @Test
    public void addInverterTokenKeepsTokenAndPortForTheUser() throws Exception {
        start(new CordovaHost.Device());
        assertEquals("OK", ok("addInverterToken", "[\"ann\", \"8443\", \"inv-1\"]"));
        // Arguments are user, port and token; an empty token is refused and the earlier token is
        // kept.
        assertEquals("Error Saving Inverter Token for user: ann", error("addInverterToken", "[\"ann\", \"8443\", \"\"]"));
        assertEquals("{\"token\":\"inv-1\",\"port\":\"8443\"}", ok("getInverterToken", "[\"ann\"]"));
    }

    @Test
    public void getInverterTokenOfTheSignedInUser() throws Exception {
        start(new CordovaHost.Device());
        ok("addInverterToken", "[\"ann\", \"8443\", \"inv-1\"]");
        // With no one signed in, a null user argument has no user to resolve to.
        error("getInverterToken", "[null]");
        ok("login", "[\"ann\", null, null]");
        assertEquals("{\"token\":\"inv-1\",\"port\":\"8443\"}", ok("getInverterToken", "[null]"));
    }

    @Test
    public void obtainInverterAccessTokenNeedsASignedInUser() throws Exception {
        start(new CordovaHost.Device());
        ok("addInverterToken", "[\"ann\", \"8443\", \"inv-1\"]");
        // Fails until someone signs in, then returns that user's stored inverter token and port.
        error("obtainInverterAccessToken", "[]");
        ok("login", "[\"ann\", null, null]");
        assertEquals("{\"token\":\"inv-1\",\"port\":\"8443\"}", ok("obtainInverterAccessToken", "[]"));
    }

    @Test
    public void addOrModifyProductKeyReplacesTheKeyAndRefusesAnEmptyOne() throws Exception {
        start(new CordovaHost.Device());
        // Arguments are SSID, key and view flag; the second call replaces PK1 with PK2.
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK2\", false]");
        // An empty key is refused and PK2 stays in place.
        assertEquals("Product Key was not added.", error("addOrModifyProductKey", "[\"INV-1\", \"\", false]"));
        assertEquals("{\"pk\":\"PK2\"}", ok("getProductKey", "[\"INV-1\", false]"));
    }

    @Test
    public void getProductKeyIsEmptyWithoutAKeyInThatView() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", true]");
        assertEquals("{\"pk\":\"PK1\"}", ok("getProductKey", "[\"INV-1\", true]"));
        // A key stored only in the true view answers an empty pk in the false view, with OK status
        // rather than an error.
        assertEquals("{\"pk\":\"\"}", ok("getProductKey", "[\"INV-1\", false]"));
    }

    @Test
    public void isProductKeyAvailablePerView() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        assertEquals("{\"pk_available\":true}", ok("isProductKeyAvailable", "[\"INV-1\", false]"));
        // Availability is kept per view, so the same SSID is unavailable in the other one.
        assertEquals("{\"pk_available\":false}", ok("isProductKeyAvailable", "[\"INV-1\", true]"));
    }

    @Test
    public void devicesListHasTheInvertersOfBothViews() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        ok("addOrModifyProductKey", "[\"INV-2\", \"PK2\", true]");
        String list = ok("devicesList", "[]");
        // devicesList covers both views; their order is not asserted, so only containment is
        // checked.
        assertTrue(list, list.contains("{\"essid\":\"INV-1\",\"productKey\":true}"));
        assertTrue(list, list.contains("{\"essid\":\"INV-2\",\"productKey\":true}"));
    }

    @Test
    public void listInvertersWithPKAvailableOfOneView() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        ok("addOrModifyProductKey", "[\"INV-2\", \"PK2\", true]");
        assertEquals("[\"INV-1\"]", ok("listInvertersWithPKAvailable", "[false]"));
        assertEquals("[\"INV-2\"]", ok("listInvertersWithPKAvailable", "[true]"));
    }

    @Test
    public void deleteInverterPKRemovesOnlyThatKey() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        ok("addOrModifyProductKey", "[\"INV-2\", \"PK2\", false]");
        // Deleting one key leaves the other key in the same view.
        assertEquals("OK", ok("deleteInverterPK", "[\"INV-1\", false]"));
        assertEquals("[\"INV-2\"]", ok("listInvertersWithPKAvailable", "[false]"));
    }

    @Test
    public void deleteAllInvertersPKClearsOneView() throws Exception {
        start(new CordovaHost.Device());
        ok("addOrModifyProductKey", "[\"INV-1\", \"PK1\", false]");
        ok("addOrModifyProductKey", "[\"INV-2\", \"PK2\", true]");
        // Clearing the false view leaves the true view's keys intact.
        assertEquals("OK", ok("deleteAllInvertersPK", "[false]"));
        assertEquals("[]", ok("listInvertersWithPKAvailable", "[false]"));
        assertEquals("[\"INV-2\"]", ok("listInvertersWithPKAvailable", "[true]"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        start(new CordovaHost.Device());
        assertEquals("Invalid action", error("noSuchAction", "[]"));
    }

    @Test
    public void resumeOffersTheUpdateWhenTheStoreHasANewerVersion() throws Exception {
        File config = File.createTempFile("remote-config", ".json");
        // Store version 3.3.0 with an update URL makes start show the offer; the neutral button
        // then opens that URL with ACTION_VIEW.
        Files.writeString(config.toPath(), "{\"android_current_version\": \"3.3.0\", \"android_update_url\": \"https://example.com/app\"}");
        CordovaHost.Device device = new CordovaHost.Device();
        device.remoteConfig = config.getPath();
        start(device);
        assertTrue(CordovaHost.describe(CordovaHost.showingDialog()).startsWith("title: Update available"));
        host.click("neutral");
        // The most recently started activity is the one the neutral button launched.
        Intent store = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://example.com/app", store.getDataString());
    }

    @Test
    public void resumeOffersNoUpdateForTheInstalledVersion() throws Exception {
        // With the default Device settings no update dialog is showing, even after another resume.
        start(new CordovaHost.Device());
        host.resume();
        host.settle();
        assertNull(CordovaHost.showingDialog());
    }
}
