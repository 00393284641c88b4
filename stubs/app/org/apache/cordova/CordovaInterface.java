/*
 * Stand-in for Apache Cordova's CordovaInterface (host program, not served): what the plug-ins ask
 * of the host. The host answers a permission request through the plug-in's
 * onRequestPermissionResult.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {

    Activity getActivity();

    Context getContext();

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);
}
