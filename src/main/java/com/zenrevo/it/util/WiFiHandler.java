/*
 * Connects the device to a Wi-Fi network by SSID and passphrase, checks which SSID is currently
 * associated, and disconnects, choosing Android APIs by platform version. Older devices go through
 * saved WifiManager profiles: the id of the profile last added or updated is kept in
 * LastConnectedNetworkId so that a later connect or disconnect can remove it. The other connect
 * overload files a ConnectivityManager network request instead; its callback stores the granted
 * network's handle and binds the whole process to that network. All state is static and shared.
 * While MockEnabled is set, most entry points skip the system and read or write MockConnectedSsid.
 */
package com.zenrevo.it.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WiFiHandler
    {
    public static String LOG_TAG ="WiFiHandler";
    /**
     * Id of the saved profile last added or updated by the legacy connect; -1 when none is held.
     * It is reset to -1 after its profile is removed.
     */
    public static int LastConnectedNetworkId =-1;
    // used in android 10 for rebinding the process network.
    public static long LastConnectedNetworkHandle =-1;
    public static int MOCKED_CONNECTION_CONF_ID =-2;  //! -1 means a generic error in connection, -2 for a mocked connection, >=0 for a correctly established connection

    /**
     * Holds only the most recent request. Another connect call unregisters it before replacing it,
     * as disconnectFromWifiAndroidPostQ does.
     */
    private static ConnectivityManager.NetworkCallback _mNetworkCallback;
    /**
     * When true, connect, SSID and connection queries use MockConnectedSsid instead of the system.
     * updateWificonfigurationBySSID, listWificonfigurations, rebindLastConnectedWifiNetwork and
     * the Q+ disconnect branch do not check it.
     */
    public static boolean MockEnabled = false;
    /**
     * SSID of the mocked connection; an empty string means not connected in mock mode.
     */
    public static String MockConnectedSsid = "";

    /**
     * Static helpers only, so instances cannot be created.
     */
    private WiFiHandler() {}

    /**
     * Receives the outcome of the network-request connect: onConnected after the process is bound,
     * onConnectionError after the request is released.
     */
    public interface OnWifiConnectionListener {
        void onConnected();
        void onConnectionError();
    }

    /**
     * Legacy connect through a saved profile: remove the previous profile, turn Wi-Fi on, update
     * or add a profile for ssid, then enable it. Returns the profile id, -1 on failure, or
     * MOCKED_CONNECTION_CONF_ID in mock mode. An exception thrown partway is only printed, and
     * whatever LastConnectedNetworkId holds at that point is returned.
     */
    public static int connectToWifi(final String ssid, final String password, final Context context, final BroadcastReceiver supplicantReceiver)
    {
        if (MockEnabled)
        {
            MockConnectedSsid = ssid;
            return MOCKED_CONNECTION_CONF_ID;
        }

        try{
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
            // Disconnect from previously connected Wifi
            if (LastConnectedNetworkId >= 0 )
            {
                wifiManager.removeNetwork(LastConnectedNetworkId);
                LastConnectedNetworkId = -1;
            }

            // If Wi-Fi cannot be turned on, stop here; any id >= 0 was already cleared above, so
            // the caller receives a negative value.
            if (!wifiManager.setWifiEnabled(true))
            {
                return LastConnectedNetworkId;
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();

            //if already exists a wificonf with that ssid, I shouldn't re add it
            LastConnectedNetworkId = updateWificonfigurationBySSID(ssid,password,context);
            // No saved profile with this SSID was found, so a new one is built.
            if(LastConnectedNetworkId == -1)
            {
                // WifiConfiguration expects the SSID and passphrase wrapped in double quotes, e.g.
                // MyNet becomes "MyNet".
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.preSharedKey = "\"" +password+ "\"";
                // One above the highest saved priority: with saved priorities 3 and 7 the new
                // profile gets 8; with no saved profiles it gets 1.
                wifiConfig.priority = getMaxPriority(context)+1;
                Log.d("wificonf creation","SSID " + ssid + " priority " + wifiConfig.priority);
                LastConnectedNetworkId = wifiManager.addNetwork(wifiConfig);
                Log.d("wificonf creation 2","SSID " + ssid + "CREATED NET ID IS " + LastConnectedNetworkId);
            }
            // Both update and add failed; the user is shown an alert that can open the system
            // settings, presumably to remove a conflicting profile.
            if (LastConnectedNetworkId == -1)
            {
                Log.d(LOG_TAG, "Cannot configure the wifi network profile");
                String removeWifi = ResourceUtil.getLabel(context, "remove_wifi_configuration", ssid);
                DialogUtil.alertWithOpenSettings(removeWifi, ResourceUtil.getLabel(context, "alert"), ResourceUtil.getLabel(context, "ok"), context, null, null);

                return -1;
            }
            // The optional receiver is registered on the application context, so supplicant state
            // changes keep arriving after the calling component goes away; unregistering it is
            // left to the caller.
            if (supplicantReceiver != null)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                context.getApplicationContext().registerReceiver(supplicantReceiver, filter);
            }
            Log.d("*************",ssid);
            // The second argument true asks the system to disable other saved networks so that
            // this one is chosen.
            wifiManager.enableNetwork(LastConnectedNetworkId, true);
            Log.d("-----------------------","ENABLE!!!!!!!!!!!!!!!!");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return LastConnectedNetworkId;
    }
    /**
     * Enables the first saved profile whose quoted SSID matches exactly (case-sensitive) and
     * returns true whether or not a match was found.
     */
    public static boolean connectToWifiBySSID(String ssid, Context context)
    {
        if (MockEnabled)
        {
            MockConnectedSsid = ssid;
            return true;
        }


        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetwork = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : configuredNetwork )
        {

            if (i.SSID != null)
            {
                if(i.SSID.equals("\"" + ssid + "\""))
                {
                     Log.d("-----------------------","ENABLE!!!!!!!!!!!!!!!!!!");
                    wifiManager.enableNetwork(i.networkId,true);
                    break;
                }
            }
        }
        return true;
    }
    /**
     * Finds the first saved profile whose SSID matches ssid ignoring case, rewrites its passphrase
     * and raises its priority above all others. Returns the id from updateNetwork, or -1 when no
     * profile matches.
     */
    public static int updateWificonfigurationBySSID(String ssid, String password, Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        Log.d("TRYING wifi update","SSID " + ssid);
        for( WifiConfiguration i : list )
        {
            if(i.SSID.equalsIgnoreCase("\"" + ssid + "\""))
            {
                i.preSharedKey = "\"" +password+ "\"";
                // The max includes this profile's own current priority, so it ends up strictly
                // highest.
                i.priority = getMaxPriority(context)+1;
                Log.d("Wifi updating","SSID " + i.SSID + " netId: " + i.networkId);
                int id  = wifiManager.updateNetwork(i);
                Log.d("Wifi updated","SSID " + ssid + " netId: " + id);
                return id;
            }
        }
        return -1;
    }
    /**
     * Logs the SSID of each saved enterprise profile whose identity equals tls_user ignoring case,
     * then always returns true.
     */
    public static boolean listWificonfigurations(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration wc : list )
        {
            if(wc.enterpriseConfig!=null && wc.enterpriseConfig.getIdentity().equalsIgnoreCase("tls_user"))
            {
                Log.i(LOG_TAG, wc.SSID + " , ");
            }

        }
        return true;
    }
    /**
     * Highest priority among saved profiles, starting from 0, so an empty list or all-negative
     * priorities give 0.
     */
    private static int getMaxPriority(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        int pri=0;
        for( WifiConfiguration i : list )
        {
            pri = Math.max(pri, i.priority);
        }
        return pri;
    }
  /**
   * Returns the associated SSID with its quotes stripped, or null when none is found. From Android
   * P it reads WifiInfo; earlier it scans all networks.
   */
  public static String getSsidAlreadyAssociated(Context context)
    {
        if (MockEnabled)
        {
            return getSsidAlreadyAssociatedMocked();
        }

        String ssidFound = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return getSSIDForAndroidNine(context);
        }

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks the first Wi-Fi network whose extra info is non-empty; that extra info holds the
        // quoted SSID, e.g. "Lab" becomes Lab.
        Network[] networks = cm.getAllNetworks();

        for (Network network : networks)
        {
            if (network != null)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                Log.d(LOG_TAG, " ========== Network HandleID: " + network.getNetworkHandle());
                if (networkInfo != null && "WIFI".equalsIgnoreCase(networkInfo.getTypeName()))
                {
                    Log.d(LOG_TAG , "TYPE NAME: " + networkInfo.getTypeName() + " SUBTYPE NAME: " + networkInfo.getExtraInfo());
                    Log.d(LOG_TAG, "Detailed State: " + networkInfo.getDetailedState().name());

                    String networkIdStr = networkInfo.getExtraInfo();

                    if (networkIdStr != null && !networkIdStr.isEmpty())
                    {
                        ssidFound = networkIdStr.replace("\"","");
                        break;
                    }
                }
            }
        }
        return ssidFound;
    }

    /**
     * Returns the mocked SSID, or null when it is empty, matching the null the real lookup gives
     * when nothing is associated.
     */
    private static String getSsidAlreadyAssociatedMocked()
    {
        String ssidFound = null;
        if (MockConnectedSsid != null && !MockConnectedSsid.isEmpty())
        {
            ssidFound = MockConnectedSsid;
        }
        return ssidFound;
    }

   /**
    * Single-SSID form; wraps the SSID in a one-element list.
    */
   public static boolean ssidAlreadyAssociated(Context context, String ssid)
    {
        List<String> ssidList = new ArrayList<String>();
        ssidList.add(ssid);
        return ssidAlreadyAssociated(context, ssidList);
    }

    /**
     * True when the currently associated SSID, quotes removed, exactly equals one of ssids
     * (case-sensitive).
     */
    public static boolean ssidAlreadyAssociated(Context context, List<String> ssids)
    {
        if (MockEnabled)
        {
            return ssidAlreadyAssociatedMock(ssids);
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            String ssidInList = getSSIDForAndroidNine(context);
            // getSSIDForAndroidNine may return null, which matches only if the list itself
            // contains null.
            if (ssids.contains(ssidInList))
            {
                return true;
            }
            return false;
        }



        Network[] networks = cm.getAllNetworks();

        for (Network network : networks)
        {
            if (network != null)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                Log.d(LOG_TAG, " ========== Network HandleID: " + network.getNetworkHandle());
                if (networkInfo != null && "WIFI".equalsIgnoreCase(networkInfo.getTypeName()))
                {
                    Log.d(LOG_TAG , "TYPE NAME: " + networkInfo.getTypeName() + " SUBTYPE NAME: " + networkInfo.getExtraInfo());
                    Log.d(LOG_TAG, "Detailed State: " + networkInfo.getDetailedState().name());

                    String networkIdStr = String.valueOf(networkInfo.getExtraInfo());

                    if (networkIdStr != null && !networkIdStr.isEmpty())
                    {
                        String ssidInList = networkIdStr.replace("\"", "");
                        // Any matching Wi-Fi network ends the scan with true; non-matching ones
                        // are skipped and the scan continues.
                        if (ssids.contains(ssidInList))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * In mock mode an empty MockConnectedSsid matches only if the list contains an empty string.
     */
    private static boolean ssidAlreadyAssociatedMock(List<String> ssids)
    {
        if (ssids.contains(MockConnectedSsid))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the SSID of the current connection from WifiInfo and strips the surrounding quotes;
     * returns null when there is no WifiInfo or no SSID.
     */
    private static String getSSIDForAndroidNine(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null && wifiInfo.getSSID() != null)
        {
            String wifiInfoSSID = wifiInfo.getSSID();
            // For security reasons starting in P, they will not deliver SSID and BSSID
            // in accordance with your location permissions and you want to see the access to it,
            // you must turn on the location of your device.
            if (wifiInfoSSID != null)
            {
                ssid = wifiInfoSSID.replace("\"","");
            }
        }
        return ssid;
    }

    /**
     * Returns the connected state of the first available Wi-Fi network found; later Wi-Fi networks
     * are not examined. Returns false if none is available.
     */
    public static boolean isWifiConnected(Context context)
    {
        if (MockEnabled)
        {
            return isWifiConnectedMocked();
        }



        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = cm.getAllNetworks();

        for (Network network : networks)
        {
            if (network != null)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null && String.valueOf(networkInfo.getTypeName()).equalsIgnoreCase("WIFI")
                        && networkInfo.isAvailable())
                {
                    return networkInfo.isConnected();

                }
            }
        }
        return false;
    }

     /**
      * Mock mode counts as connected whenever a mocked SSID is set.
      */
     private static boolean isWifiConnectedMocked()
    {
        if (MockConnectedSsid != null && !MockConnectedSsid.isEmpty())
        {
            return true;
        }
        return false;
    }




    /**
     * Network-request connect. It files a request for a WPA2 network with this SSID and passphrase
     * and returns true at once; the result arrives later through listener. In mock mode it only
     * records the SSID and never calls listener.
     */
    public static boolean connectToWifi(final Context context, String ssid, String password, final OnWifiConnectionListener listener)
    {
        Log.d("connectToWiFiAndroid10", "Trying to connect to " + ssid);
        if (MockEnabled)
        {
            MockConnectedSsid = ssid;
            return true;
        }

        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password).build();

        // Removing NET_CAPABILITY_INTERNET lets the request match a network without internet
        // access, so it is not rejected for that reason.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The request of an earlier connect is released before this one replaces it.
        disconnectFromWifiAndroidPostQ(context);
        // Saved in the static field so a later connect or disconnect can unregister this request.
        _mNetworkCallback = new  ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n)
            {
                // Handle saved so that rebindLastConnectedWifiNetwork can bind the process to this
                // network again later.
                WiFiHandler.LastConnectedNetworkHandle = n.getNetworkHandle() ;
                // Binding routes all of this process's sockets over the requested network, even
                // though it may have no internet.
                connectivityManager.bindProcessToNetwork(n);
                listener.onConnected();

            }
            @Override
            public void onUnavailable() {
                // Releases the failed request first, so _mNetworkCallback is cleared before the
                // listener runs (on Q and later).
                disconnectFromWifi(context);
                listener.onConnectionError();
            }
        };
        connectivityManager.requestNetwork(request, _mNetworkCallback);

        return true;
    }

    /**
     * Rebinds the process to the network saved by the last onAvailable. Returns false if
     * Network.fromNetworkHandle gives null for the stored handle.
     */
    public static boolean rebindLastConnectedWifiNetwork(Context context)
    {
        Log.d("connectToWiFiAndroid10", "Rebinding last wifi network");
        boolean isOk = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = Network.fromNetworkHandle(LastConnectedNetworkHandle);
        if (n != null)
        {
            connectivityManager.bindProcessToNetwork(n);
            isOk = true;
        }
        return isOk;
    }

    /**
     * On Q and later, releases the pending network request and reports true even when none was
     * held. Earlier versions remove the saved profile.
     */
    public static boolean disconnectFromWifi(Context context)
    {
        boolean isOk = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            disconnectFromWifiAndroidPostQ(context);
            isOk = true;
        }
        else
        {
            isOk = disconnectFromWifiAndroidPreQ(context);
        }
        return isOk;
    }

    private static boolean disconnectFromWifiAndroidPreQ(Context context)
    {
        if (MockEnabled)
        {
            return true;
        }

        // Nothing to remove when no profile id from connectToWifi is held.
        if (LastConnectedNetworkId < 0)
        {
            return false;
        }

        try{
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);

            // Removing a profile requires Wi-Fi to be enabled, so failure to turn it on is
            // reported as a failed disconnect. The stored id is not cleared on this path.
            if (!wifiManager.setWifiEnabled(true))
            {
                // turning the wifi on failed
                return false;
            }
            Log.d("WifiHandler", "Requesting wifi disconnection");
            // Disconnect from previously connected Wifi
             return wifiManager.removeNetwork(LastConnectedNetworkId);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Unregisters the current network request, which also releases the network it obtained; it
     * does nothing when no request is held.
     */
    private static void disconnectFromWifiAndroidPostQ(Context context)
    {
        if (_mNetworkCallback == null )
        {
            return;
        }
        final ConnectivityManager  connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(_mNetworkCallback);
        // Cleared so that a repeated call does not unregister the same callback twice.
        _mNetworkCallback  = null;
    }

}
