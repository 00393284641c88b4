/*
 * Checks that Google Play services are present and that the device location settings meet a
 * high-accuracy request, then reports the result to a caller-supplied receiver by broadcast.
 * validateGPSDevice first verifies Play services, replaces the shared static client, and asks the
 * settings API for a verdict. The asynchronous callback then either registers the receiver and
 * broadcasts success or failure, or starts the system resolution dialog under ENABLE_GPS_CODE.
 * Both the receiver registration and the broadcast go through the application context, so the
 * receiver stays registered beyond the passed activity until something unregisters it.
 */
package com.zenrevo.it.wifimanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * The outcome of a location settings check is delivered as a broadcast with action
 * GPS_AVAILABILITY and a boolean extra under SUCCESS.
 */
public class GPSHandler {

    public static final String GPS_AVAILABILITY = "gpsAvailability";
    public static final String SUCCESS = "success";
    /**
     * Request code passed to startResolutionForResult; the outcome of that dialog comes back
     * through the activity's result handling, not through this class's broadcast.
     */
    private static final int ENABLE_GPS_CODE = 201;
    /**
     * Request code given to the Play services error dialog.
     */
    private static final int GENERIC_CODE = 0;
    private static final String TAG = "GPSHandler";
    /**
     * Replaced by every validateGPSDevice call, which disconnects the one before.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Nothing is broadcast when Play services are missing or when a resolution dialog is started,
     * and in those cases currentReceiver is not registered here either.
     */
    public static void validateGPSDevice(final Activity activity, final BroadcastReceiver currentReceiver) {

        if (!checkGooglePlayServices(activity))
            return;

        if (googleApiClient != null)
            googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();

        googleApiClient.connect();

        // The request asks for high accuracy with a 30000 ms interval and a 5000 ms fastest
        // interval, and the settings check judges whether current settings can serve exactly this
        // request.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Status codes other than the three handled cases produce no broadcast and no
                // dialog.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.d(TAG, "SUCCESS");
                        // The receiver is registered immediately before the broadcast so that it
                        // is already listening when the intent is sent.
                        registerReceiver(activity, currentReceiver);
                        sendResponseIntent(activity,true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            Log.d(TAG, "RESOLUTION_REQUIRED");
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, ENABLE_GPS_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.d(TAG, "SETTINGS_CHANGE_UNAVAILABLE");
                        registerReceiver(activity, currentReceiver);
                        sendResponseIntent(activity,false);
                        break;
                }
            }
        });
    }

    /**
     * Registers with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach the receiver;
     * each call registers it again.
     */
    private static void registerReceiver(Activity activity, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GPS_AVAILABILITY);
        activity.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends an app-wide broadcast with the boolean under SUCCESS, and any receiver registered for
     * GPS_AVAILABILITY gets it.
     */
    private static void sendResponseIntent(Activity activity,boolean gpsEnabled){
        Intent localIntent = new Intent(GPS_AVAILABILITY);
        localIntent.putExtra(SUCCESS, gpsEnabled);
        activity.getApplicationContext().sendBroadcast(localIntent);
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows the matching error
     * dialog and returns false so the settings check stops.
     */
    private static boolean checkGooglePlayServices(final Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.getErrorDialog(activity, result, GENERIC_CODE).show();
            return false;
        }
        return true;
    }
}
