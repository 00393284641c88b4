/*
 * Exposes Wi-Fi, plant and HTTP operations to a Cordova web view by forwarding each JavaScript
 * action to the WifiManager singleton. initialize sets up that singleton and routes its permission
 * requests back through Cordova. execute matches the action name, unpacks positional arguments and
 * wraps the CallbackContext so that results return as Cordova plugin results. Permission results,
 * activity results and start, stop and resume events are forwarded to the same singleton.
 */
package com.zenrevo.it.wifimanager;

import android.content.Intent;

import com.zenrevo.it.util.Callback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagerPlugin extends CordovaPlugin {

    /**
     * Action names the JavaScript side passes to execute; any other name makes execute return
     * false.
     */
    private static final String START_WIFI_SCAN_METHOD = "startScanWifi";
    private static final String STOP_WIFI_SCAN_METHOD = "stopScanWifi";
    private static final String SCAN_WIFI_METHOD = "scanWifi";
    private static final String CONNECT_WIFI_METHOD = "connectToWifi";
    private static final String DISCONNECT_WIFI_METHOD = "disconnectFromWifi";
    private static final String ASSOCIATED_SSID = "associatedSSID";
    private static final String REBIND_LAST_CONNECTED_WIFI = "rebindLastConnectedWifi";
    private static final String ERASE_PLANT_METHOD = "erasePlantInverters";
    private static final String EXECUTE_JOB_METHOD = "executeJob";
    private static final String RETRY_JOB_METHOD = "retryJob";
    private static final String ERASE_JOBS_METHOD = "eraseJobs";
    private static final String PORTAL_ROOT_METHOD = "portalRoot";
    private static final String GENERIC_HTTP_GET_REQUEST_METHOD = "genericHttpGet";
    private static final String GENERIC_HTTP_POST_REQUEST_METHOD = "genericHttpPost";
    private static final String GENERIC_HTTP_PUT_REQUEST_METHOD = "genericHttpPut";

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // WifiManager.initialize runs here, so every getInstance call in this class comes after
        // it.
        WifiManager.initialize(cordova.getActivity(), false);
        WifiManager.getInstance().checkForRootedDevice();

        // Permission prompts requested by WifiManager are raised through Cordova with this plugin
        // as the target, so their answers come back to onRequestPermissionResult below.
        WifiManager.getInstance().setRequestPermissionListener(new WifiManager.RequestPermissionListener() {
            @Override
            public void onRequestPermission(int code, String[] permissions) {
                cordova.requestPermissions(WifiManagerPlugin.this, code, permissions);
            }
        });
    }

    /**
     * Returns the value from WifiManager for most actions, true for associatedSSID, and false for
     * unknown names, which Cordova reports to JavaScript as an invalid action. Missing required
     * arguments throw JSONException from getString, getInt, getBoolean or getJSONObject, while
     * optJSONObject yields null.
     */
    @Override
    public boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {

        if (START_WIFI_SCAN_METHOD.equals(action)) {
            return WifiManager.getInstance().startWifiScan(CallbackWrap.create(callbackContext));
        }
        else if (STOP_WIFI_SCAN_METHOD.equals(action)) {
            return WifiManager.getInstance().stopWifiScan(CallbackWrap.create(callbackContext));
        }
        else if (SCAN_WIFI_METHOD.equals(action)) {
            return WifiManager.getInstance().scanWifi(CallbackWrap.create(callbackContext));
        }
        else if (CONNECT_WIFI_METHOD.equals(action)) {
            return WifiManager.getInstance().connectWifi(CallbackWrap.create(callbackContext), arguments.getString(0), arguments.getString(1));
        }
        else if (REBIND_LAST_CONNECTED_WIFI.equals(action)) {
            // No callback wrapper is passed here, so this action reports only through execute's
            // return value.
            return WifiManager.getInstance().rebindLastConnectedWifi();
        }
        else if (DISCONNECT_WIFI_METHOD.equals(action)) {
            return WifiManager.getInstance().disconnectFromWifi(CallbackWrap.create(callbackContext), arguments.getString(0), arguments.getInt(1));
        }
        else if (ASSOCIATED_SSID.equals(action)) {
            String associatedSsid = WifiManager.getInstance().getAssociatedSsid();
            // Answered at once on this thread; a null SSID is sent as UNKNOWN inside an object
            // under the key ssid.
            associatedSsid = associatedSsid == null ? "UNKNOWN" : associatedSsid;
            callbackContext.sendPluginResult(new org.apache.cordova.PluginResult(org.apache.cordova.PluginResult.Status.OK, new JSONObject().put("ssid", associatedSsid)));
            return true;
        }
        else if (ERASE_PLANT_METHOD.equals(action)) {
            return WifiManager.getInstance().erasePlant(CallbackWrap.create(callbackContext));
        }
        else if (PORTAL_ROOT_METHOD.equals(action)) {
            return WifiManager.getInstance().portalRoot(CallbackWrap.create(callbackContext));
        }
        else if (EXECUTE_JOB_METHOD.equals(action)) {
            // Argument 2 is optional here and becomes null when absent; retryJob below requires
            // its argument 2 and makes argument 3 optional.
            return WifiManager.getInstance().executeJob(
                    CallbackWrap.create(callbackContext),
                    arguments.getBoolean(0),
                    arguments.getString(1),
                    arguments.optJSONObject(2));
        }
        else if (RETRY_JOB_METHOD.equals(action)) {
            return WifiManager.getInstance().retryJob(
                    CallbackWrap.create(callbackContext),
                    arguments.getBoolean(0),
                    arguments.getString(1),
                    arguments.getJSONObject(2),
                    arguments.optJSONObject(3));
        }
        else if (ERASE_JOBS_METHOD.equals(action)) {
            // Only the second argument, index 1, is read for this action.
            return WifiManager.getInstance().eraseJobs(CallbackWrap.create(callbackContext), arguments.getString(1));
        }
        else if (GENERIC_HTTP_GET_REQUEST_METHOD.equals(action)) {
            // All three HTTP actions share the layout of a string, a boolean and a string, and
            // POST and PUT add a fourth string.
            return WifiManager.getInstance().genericHttpGetRequest(
                    CallbackWrap.create(callbackContext),
                    arguments.getString(0),
                    arguments.getBoolean(1),
                    arguments.getString(2));
        }
        else if(GENERIC_HTTP_POST_REQUEST_METHOD.equals(action))
        {
            return WifiManager.getInstance().genericHttpPostRequest(
                    CallbackWrap.create(callbackContext),
                    arguments.getString(0),
                    arguments.getBoolean(1),
                    arguments.getString(2),
                    arguments.getString(3));
        }
        else if(GENERIC_HTTP_PUT_REQUEST_METHOD.equals(action))
        {
            return WifiManager.getInstance().genericHttpPutRequest(
                    CallbackWrap.create(callbackContext),
                    arguments.getString(0),
                    arguments.getBoolean(1),
                    arguments.getString(2),
                    arguments.getString(3));
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int code, String[] permissions, int[] results) {
        // Permission results arrive here because initialize registered this plugin as the
        // requester.
        WifiManager.getInstance().onRequestPermissionResultTriggered(code, permissions, results);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Activity results that Cordova delivers to this plugin are passed on unchanged with their
        // request codes.
        WifiManager.getInstance().onActivityResultTriggered(requestCode, resultCode, intent);
    }

    @Override
    public void onStart() {
        // Each lifecycle hook lets Cordova's base handling run first, then notifies WifiManager.
        super.onStart();
        WifiManager.getInstance().onStartTriggered();
    }

    @Override
    public void onStop() {
        super.onStop();
        WifiManager.getInstance().onStopTriggered();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        WifiManager.getInstance().onResumeTriggered();
    }

    /**
     * Adapts the project's Callback type to a Cordova CallbackContext, translating success to OK
     * and error to ERROR.
     */
    private static class CallbackWrap extends Callback {

        public static CallbackWrap create(CallbackContext callbackContext) {
            return new CallbackWrap(callbackContext);
        }

        private CallbackContext m_cordovaCallback;

        private CallbackWrap(CallbackContext callbackContext) {
            m_cordovaCallback = callbackContext;
        }

        @Override
        public void success(Callback.PluginResult result) {
            m_cordovaCallback.sendPluginResult(createPluginResult(result, org.apache.cordova.PluginResult.Status.OK));
        }

        @Override
        public void error(Callback.PluginResult result) {
            m_cordovaCallback.sendPluginResult(createPluginResult(result, org.apache.cordova.PluginResult.Status.ERROR));
        }

        /**
         * Chooses the Cordova constructor from the result's declared data type. Any other data
         * type returns null without a keep-callback flag, and that null is what success or error
         * then sends.
         */
        private org.apache.cordova.PluginResult createPluginResult(final Callback.PluginResult result, final org.apache.cordova.PluginResult.Status status) {
            org.apache.cordova.PluginResult pluginResult;
            switch (result.getDataType()) {
                case JSONArray:
                    pluginResult = new org.apache.cordova.PluginResult(status, result.getDataAsJSONArray());
                    break;
                case JSONObject:
                    pluginResult = new org.apache.cordova.PluginResult(status, result.getDataAsJSONObject());
                    break;
                case String:
                    pluginResult = new org.apache.cordova.PluginResult(status, result.getDataAsString());
                    break;
                default:
                    return null;
            }

            // Keeping the callback lets a single JavaScript call receive further results after
            // this one; otherwise Cordova releases it.
            pluginResult.setKeepCallback(result.getKeepCallback());
            return pluginResult;
        }
    }
}
