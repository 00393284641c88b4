/*
 * Plays Cordova's part for the two plug-ins inside Robolectric, with the phone's Wi-Fi and the
 * inverters stood in (see Device). Shared by the example (HostSession) and the tests.
 */
package com.zenrevo.it.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrevo.it.remoteconfig.RemoteConfigService;
import com.zenrevo.it.secureToken.SecureTokenPlugin;
import com.zenrevo.it.wifimanager.Configuration;
import com.zenrevo.it.wifimanager.WifiManager;
import com.zenrevo.it.wifimanager.WifiManagerPlugin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the two Cordova plug-ins, WifiManagerPlugin and SecureTokenPlugin, under Robolectric,
 * acting as both their CordovaInterface and their CordovaWebView, with a Device describing the
 * phone's Wi-Fi, location, permissions and build tags. The constructor empties the app's
 * singletons, fills the scan results and the connectivity state, starts one InverterStandIn per
 * SSID outside mock mode, and associates the phone. start() then creates, initializes, starts and
 * resumes the plug-ins. Each action goes through execute or call, and every result a plug-in sends
 * is kept in sent and printed. settle() must follow each step; it drives the main looper and
 * answers scans, network requests, dialogs and started activities. close() cancels the app's scan
 * timer and stops the servers.
 */
public class CordovaHost implements CordovaInterface, CordovaWebView {

    /** What the phone and the user do: the host's command-line options. */
    public static class Device {
        /** Wi-Fi networks in the air, SSID to product key; each one is a stand-in inverter. */
        public Map<String, String> wifi = new LinkedHashMap<>();
        /**
         * SSID the phone is associated with, or null; associate() keeps it current, and plain
         * Wi-Fi requests are granted only while it is non-null (or in mock mode).
         */
        public String connected;
        /**
         * When set, the location manager reports location as disabled.
         */
        public boolean locationOff;
        /**
         * Every permission request is answered with denied instead of granted.
         */
        public boolean deny;
        /** With deny: whether the app may still explain why it asks (else only the settings help). */
        public boolean rationale = true;
        /**
         * Adds test-keys to the build tags the constructor sets.
         */
        public boolean rooted;
        /**
         * Set as FirebaseRemoteConfig's fetch-source system property; null clears that property.
         */
        public String remoteConfig;
        /**
         * Mock mode: no servers are started, WifiManager is initialized in its mock mode, no scan
         * is answered, and every plain Wi-Fi request is granted.
         */
        public boolean mock;

        /**
         * Reads options left to right; --wifi, --connected and --remote-config consume the next
         * argument. In a --wifi list only the first '=' splits, so "A=k1,B,C=x=y" maps A to k1, B
         * to an empty key and C to x=y. A repeated --wifi adds to the same map, and any unknown
         * word throws IllegalArgumentException.
         */
        public static Device parse(String[] args) {
            Device device = new Device();
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--wifi":
                        for (String network : args[++i].split(",")) {
                            String[] parts = network.split("=", 2);
                            device.wifi.put(parts[0], parts.length > 1 ? parts[1] : "");
                        }
                        break;
                    case "--connected": device.connected = args[++i]; break;
                    case "--location-off": device.locationOff = true; break;
                    case "--deny": device.deny = true; break;
                    case "--rooted": device.rooted = true; break;
                    case "--remote-config": device.remoteConfig = args[++i]; break;
                    case "--mock": device.mock = true; break;
                    default: throw new IllegalArgumentException("Unknown option " + args[i]);
                }
            }
            return device;
        }
    }

    /** One result a plug-in sent to JavaScript. */
    public static class Sent {
        /**
         * plugin and action come from the "plugin action" label that execute stored; status is the
         * PluginResult.Status name.
         */
        public final String callbackId, plugin, action, status, message;
        public final boolean keepCallback;

        /**
         * Precondition: label is non-null and holds at least two space-separated words.
         */
        Sent(String callbackId, String label, PluginResult result) {
            this.callbackId = callbackId;
            String[] parts = label.split(" ");
            plugin = parts[0];
            action = parts[1];
            status = result.getStatus().name();
            message = result.getMessage();
            keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            // Form of each printed result line: plugin, action, status and message, plus a marker
            // when the callback is kept for later results.
            return plugin + " " + action + " " + status + " " + message + (keepCallback ? " (callback kept)" : "");
        }
    }

    public final Activity activity;
    public final Device device;
    /**
     * Keyed by the name execute looks up; insertion order is the order of every lifecycle call.
     */
    public final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    /**
     * Every result in arrival order, read and written only under the host's lock.
     */
    public final List<Sent> sent = new ArrayList<>();
    /**
     * Servers by SSID; filled only outside mock mode.
     */
    public final Map<String, InverterStandIn> inverters = new LinkedHashMap<>();
    /**
     * Intents the app launched, gathered during settle.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    private final PrintStream out;
    /**
     * Callback id to its "plugin action" label, used to label each result.
     */
    private final Map<String, String> callbacks = new LinkedHashMap<>();
    /**
     * Network callbacks already answered, so each registration gets exactly one answer; pruned to
     * the registrations still present.
     */
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
    /**
     * The single Wi-Fi network that every granted request receives and that associate adds or
     * removes.
     */
    private final Network wifiNetwork = ShadowNetwork.newInstance(100);
    /**
     * Callback of the last successful SSID join; when the app unregisters it, the phone is
     * disassociated.
     */
    private ConnectivityManager.NetworkCallback joinCallback;
    /**
     * Number of shown dialogs already printed; an index into Robolectric's shown-dialog list.
     */
    private int shownDialogs;
    /**
     * Counter behind callback ids such as WifiManagerPlugin#1 and WifiManagerPlugin#2, unique per
     * host.
     */
    private int nextCallbackId;

    public CordovaHost(Device device, PrintStream out) throws Exception {
        this.device = device;
        this.out = out;
        // resetProcess must run before the activity is built, so the app's singletons start empty.
        resetProcess();
        ShadowBuild.setTags(device.rooted ? "release-keys,test-keys" : "release-keys");
        if (device.remoteConfig != null)
            System.setProperty(FirebaseRemoteConfig.FETCH_SOURCE_PROPERTY, device.remoteConfig);
        else
            System.clearProperty(FirebaseRemoteConfig.FETCH_SOURCE_PROPERTY);
        // setup() takes the activity through create, start and resume before the plug-ins use it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(!device.locationOff);
        List<ScanResult> air = new ArrayList<>();
        for (Map.Entry<String, String> network : device.wifi.entrySet()) {
            ScanResult scanResult = new ScanResult();
            scanResult.SSID = network.getKey();
            // BSSIDs follow the network's position in device.wifi, and the level falls by 10 per
            // network: the first is -40 dBm, the second -50 and the third -60.
            scanResult.BSSID = String.format("02:00:00:00:00:%02x", air.size() + 1);
            scanResult.level = -40 - 10 * air.size();
            scanResult.capabilities = "[WPA2-PSK-CCMP]";
            air.add(scanResult);
        }
        shadowOf(wifiManager()).setScanResults(air);
        // Leaves no network but the one associate adds.
        shadowOf(connectivity()).clearAllNetworks();
        if (!device.mock) {
            // Points the app at this machine, never at the inverter's fixed address.
            Configuration.DEFAULT_HOST_IP_ADDRESS = "127.0.0.1";
            for (InverterStandIn inverter : InverterStandIn.startPlant(device.wifi, out))
                inverters.put(inverter.ssid, inverter);
        }
        // Runs last so that the cleared connectivity and the started servers are in place; for a
        // null SSID the phone stays unassociated.
        associate(device.connected);
    }

    /** As Cordova starts the app: the plug-ins are made and initialized, then started and resumed. */
    public void start() {
        // Mock mode initializes the WifiManager singleton in its mock mode before the plug-ins are
        // created.
        if (device.mock)
            WifiManager.initialize(activity, true);
        plugins.put("WifiManagerPlugin", new WifiManagerPlugin());
        plugins.put("SecureTokenPlugin", new SecureTokenPlugin());
        for (CordovaPlugin plugin : plugins.values())
            plugin.initialize(this, this);
        for (CordovaPlugin plugin : plugins.values())
            plugin.onStart();
        resume();
        // Lets work posted during start-up finish before the first command.
        settle();
    }

    /**
     * Forwards onResume with multitasking false in map order; it does not settle, so callers do.
     */
    public void resume() {
        for (CordovaPlugin plugin : plugins.values())
            plugin.onResume(false);
    }

    /**
     * Forwards onStop in map order; callers settle afterwards.
     */
    public void stop() {
        for (CordovaPlugin plugin : plugins.values())
            plugin.onStop();
    }

    /** The app's process ends: its periodic scan stops, and the stand-in inverters go away. */
    public void close() {
        // Reads the private timer by reflection; a singleton without a timer leaves nothing to
        // cancel.
        Timer periodicScan = ReflectionHelpers.getField(WifiManager.getInstance(), "m_periodicScanTimer");
        if (periodicScan != null)
            periodicScan.cancel();
        for (InverterStandIn inverter : inverters.values())
            inverter.stop();
    }

    /** As Cordova's bridge runs an action; returns the callback's id. */
    public String execute(String pluginName, String action, JSONArray args) {
        String callbackId = pluginName + "#" + (++nextCallbackId);
        callbacks.put(callbackId, pluginName + " " + action);
        CordovaPlugin plugin = plugins.get(pluginName);
        try {
            // An unknown plug-in or a false return gives ERROR "Invalid action"; a thrown
            // exception gives ERROR with its message, or "null" when it has none. A plug-in may
            // still send later results on the same id.
            if (plugin == null || !plugin.execute(action, args, new CallbackContext(callbackId, this)))
                sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid action"), callbackId);
        } catch (Exception e) {
            sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e.getMessage())), callbackId);
        }
        return callbackId;
    }

    /**
     * Runs an action (arguments as a JSON array's text) and lets the app settle; gives the last
     * result sent for it, or null when none was sent.
     */
    public Sent call(String pluginName, String action, String args) throws JSONException {
        // Malformed argument text throws JSONException before the plug-in runs.
        String callbackId = execute(pluginName, action, new JSONArray(args));
        settle();
        List<Sent> results = sentFor(callbackId);
        // Only the last result counts: for a kept callback that sent progress and then a final
        // result, the final one is returned. null means nothing was sent before settle ended.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** Results sent so far for one callback. */
    public synchronized List<Sent> sentFor(String callbackId) {
        List<Sent> found = new ArrayList<>();
        for (Sent result : sent) {
            if (result.callbackId.equals(callbackId))
                found.add(result);
        }
        return found;
    }

    @Override
    public synchronized void sendPluginResult(PluginResult result, String callbackId) {
        // The label comes from callbacks, so callbackId must be one that execute created.
        Sent line = new Sent(callbackId, callbacks.get(callbackId), result);
        sent.add(line);
        out.println(line);
    }

    // ------------------------------------------------------------
    // CordovaInterface
    // ------------------------------------------------------------

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /** The user answers as the device says, after the request, as the system dialog would. */
    @Override
    public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions) {
        // Every permission in one request gets the same answer.
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = device.deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // A rationale is offered only when the request is denied and device.rationale is set.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], device.deny && device.rationale);
        }
        // Granted permissions are recorded on the application so that later permission checks
        // pass.
        if (!device.deny)
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        out.println("[host] permissions " + (device.deny ? "denied" : "granted") + " for request " + requestCode);
        // Posted to the main looper, so the answer arrives after requestPermissions returns,
        // during the next settle.
        new Handler(Looper.getMainLooper()).post(() -> plugin.onRequestPermissionResult(requestCode, permissions, results));
    }

    // ------------------------------------------------------------
    // The app settles: the main looper, AsyncTasks, the phone's Wi-Fi
    // ------------------------------------------------------------

    public void settle() {
        settle(30_000);
    }

    /** Runs the app until it is quiet for about a third of a second, or for at most timeoutMillis. */
    public void settle(long timeoutMillis) {
        // Each round sleeps 20 ms, so 15 quiet rounds is about 300 ms of quiet. While the app
        // keeps a scan receiver registered, answerScan reports busy every round, and settle runs
        // until the deadline.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        while (quietRounds < 15 && System.currentTimeMillis() < deadline) {
            // Measured before idling, so work that idle() runs still counts as busy for this
            // round.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || asyncTasksRunning();
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs both answers every round, even when the first reports
            // busy.
            busy |= answerScan() | answerNetworkRequests();
            busy |= reportDialogsAndActivities();
            quietRounds = busy ? 0 : quietRounds + 1;
            sleep(20);
        }
    }

    /** Lets the app run for a while, as time passes for a person. */
    public void waitFor(long millis) {
        // Runs repeated settles until the wall-clock end, each one bounded by the time that is
        // left.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            settle(end - System.currentTimeMillis());
    }

    private static boolean asyncTasksRunning() {
        // The cast relies on AsyncTask's standard pool being a ThreadPoolExecutor; queued tasks
        // count as running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** A receiver waits for scan results: the networks in the air are found (mock mode scans none). */
    private boolean answerScan() {
        // The broadcast is sent again every round while a receiver is registered; that receiver
        // reads the scan results the constructor set.
        Intent scanned = new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (device.mock || !shadowOf(activity.getApplication()).hasReceiverForIntent(scanned))
            return false;
        activity.getApplication().sendBroadcast(scanned);
        return true;
    }

    /**
     * Answers the app's pending Wi-Fi network requests: a request to join an SSID joins it when it
     * is in the air and the passphrase is its product key; any other Wi-Fi request gets the
     * network while the phone is associated (in mock mode, always).
     */
    private boolean answerNetworkRequests() {
        // Copies Robolectric's static registration map, so callbacks that register or unregister
        // during the loop do not disturb the iteration.
        Map<ConnectivityManager.NetworkCallback, Object> registrations = new LinkedHashMap<>(
                ReflectionHelpers.<Map<ConnectivityManager.NetworkCallback, Object>>getStaticField(ShadowConnectivityManager.class, "networkCallbacks"));
        boolean busy = false;
        // The app released the network it joined, so the phone leaves it.
        if (joinCallback != null && !registrations.containsKey(joinCallback)) {
            joinCallback = null;
            associate(null);
            busy = true;
        }
        // A callback that unregistered and registered again is answered again.
        answered.retainAll(registrations.keySet());
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> registration : registrations.entrySet()) {
            ConnectivityManager.NetworkCallback callback = registration.getKey();
            NetworkRequest request = ReflectionHelpers.getField(registration.getValue(), "request");
            // Requests for other transports are skipped and never answered.
            if (answered.contains(callback) || !request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                continue;
            if (request.getNetworkSpecifier() instanceof WifiNetworkSpecifier) {
                WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
                String ssid = specifier.ssidPatternMatcher.getPath();
                // The key is stored in quotes; one leading and one trailing quote are stripped, so
                // "\"K\"" becomes K. A null key becomes the text "null".
                String passphrase = String.valueOf(specifier.wifiConfiguration.preSharedKey).replaceAll("^\"|\"$", "");
                answered.add(callback);
                busy = true;
                // An SSID that is not in the air maps to null and never matches, so the join
                // fails.
                if (passphrase.equals(device.wifi.get(ssid))) {
                    out.println("[host] joined " + ssid);
                    associate(ssid);
                    joinCallback = callback;
                    callback.onAvailable(wifiNetwork);
                } else {
                    out.println("[host] could not join " + ssid);
                    callback.onUnavailable();
                }
            } else if (device.connected != null || device.mock) {
                answered.add(callback);
                busy = true;
                callback.onAvailable(wifiNetwork);
            }
        }
        return busy;
    }

    /** The phone is associated with ssid, or with nothing for null. */
    public void associate(String ssid) {
        // Updated first, so that answerNetworkRequests sees the new state.
        device.connected = ssid;
        WifiInfo info = ShadowWifiInfo.newInstance();
        ConnectivityManager connectivity = connectivity();
        // Disassociation unbinds the process, removes the network, and leaves a WifiInfo with no
        // SSID.
        if (ssid == null) {
            connectivity.bindProcessToNetwork(null);
            shadowOf(connectivity).removeNetwork(wifiNetwork);
        } else {
            // Android reports SSIDs in quotes.
            shadowOf(info).setSSID("\"" + ssid + "\"");
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // Set by reflection, because the shadow's factory leaves the type name unset.
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(connectivity).addNetwork(wifiNetwork, wifi);
            // Joining a network that has a running server points the app's host address at that
            // server; other SSIDs leave the address unchanged.
            if (inverters.containsKey(ssid))
                Configuration.DEFAULT_HOST_IP_ADDRESS = inverters.get(ssid).address();
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    // ------------------------------------------------------------
    // What the person sees: dialogs and started activities
    // ------------------------------------------------------------

    private boolean reportDialogsAndActivities() {
        boolean busy = false;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // shownDialogs persists across rounds, so each dialog is printed once.
        for (; shownDialogs < dialogs.size(); shownDialogs++) {
            out.println("[dialog] " + describe(dialogs.get(shownDialogs)));
            busy = true;
        }
        // Drains Robolectric's queue of started activities, so each intent is recorded once.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            startedActivities.add(intent);
            out.println("[activity started] " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            busy = true;
        }
        return busy;
    }

    /** Title, message, buttons and items of a dialog. */
    public static String describe(Dialog dialog) {
        // Only AlertDialogs are described; any other dialog falls back to toString.
        if (!(dialog instanceof AlertDialog))
            return dialog.toString();
        AlertDialog alert = (AlertDialog) dialog;
        ShadowAlertDialog shadow = shadowOf(alert);
        StringBuilder text = new StringBuilder("title: " + shadow.getTitle() + " | message: " + shadow.getMessage());
        String[] names = {"positive", "negative", "neutral"};
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < names.length; i++) {
            Button button = alert.getButton(which[i]);
            // Missing buttons, and buttons with empty text, are left out.
            if (button != null && button.getText().length() > 0)
                text.append(" | ").append(names[i]).append(": ").append(button.getText());
        }
        // Items are read only when the dialog has a list view.
        CharSequence[] items = alert.getListView() != null ? shadow.getItems() : null;
        for (int i = 0; items != null && i < items.length; i++)
            text.append(" | item ").append(i).append(": ").append(items[i]);
        return text.toString();
    }

    /** The dialog showing now, or null. */
    public static AlertDialog showingDialog() {
        // Only the latest dialog is considered; an older dialog that is still showing is not
        // returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Clicks "positive", "negative", "neutral" or "item N" on the showing dialog. */
    public void click(String what) {
        AlertDialog dialog = showingDialog();
        if (dialog == null)
            throw new IllegalStateException("No dialog is showing");
        // "item 2" clicks list item 2, and a non-number after "item" throws NumberFormatException.
        // Any word other than positive or negative clicks the neutral button.
        if (what.startsWith("item "))
            shadowOf(dialog).clickOnItem(Integer.parseInt(what.substring(5).trim()));
        else
            dialog.getButton(what.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : what.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
    }

    /** An activity the app started for a result returns: handed to each plug-in. */
    public void activityResult(int requestCode, boolean ok) {
        // Every plug-in receives the result with null data and decides by requestCode whether it
        // is its own.
        for (CordovaPlugin plugin : plugins.values())
            plugin.onActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    // ------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------

    private android.net.wifi.WifiManager wifiManager() {
        return (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A new process: the app's singletons start empty, as they do when Android starts the app. */
    private static void resetProcess() {
        // Setting the singletons to null makes the next getInstance build fresh ones, as in a
        // newly started process.
        ReflectionHelpers.setStaticField(WifiManager.class, "ms_instance", null);
        ReflectionHelpers.setStaticField(RemoteConfigService.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(com.zenrevo.it.util.WiFiHandler.class, "_mNetworkCallback", null);
        com.zenrevo.it.util.WiFiHandler.LastConnectedNetworkId = -1;
        com.zenrevo.it.util.WiFiHandler.LastConnectedNetworkHandle = -1;
        com.zenrevo.it.util.WiFiHandler.MockConnectedSsid = "";
        // Restores the app's default inverter address, which the constructor may then repoint.
        Configuration.DEFAULT_HOST_IP_ADDRESS = "192.168.117.1";
        try {
            // Loaded by name; if the class is absent, the ClassNotFoundException is rethrown as
            // IllegalStateException.
            ReflectionHelpers.setStaticField(Class.forName("com.zenrevo.it.util.EmbeddedHttpMockHandler"), "ms_jsonArray", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; settle's loop checks only the clock, so it keeps
            // running.
            Thread.currentThread().interrupt();
        }
    }
}
