/*
 * Stand-in for Apache Cordova's CordovaWebView (host program, not served): the web view that
 * receives each plug-in result for the JavaScript callback with the given id.
 */
package org.apache.cordova;

public interface CordovaWebView {

    void sendPluginResult(PluginResult result, String callbackId);
}
