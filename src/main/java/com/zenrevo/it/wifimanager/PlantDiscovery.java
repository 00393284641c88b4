/*
 * Resolves which address to query for a plant's inverters and runs an HTTPS discovery request over
 * Wi-Fi, turning the reply into a map from inverter identifiers to IP addresses.
 * getPlantFromInverter answers from the counter listener's cache when it can. Otherwise
 * execDiscovery picks a hostname and IP, and getDesiredNetwork binds the process to Wi-Fi,
 * registers the receiver and starts the decorated HTTP task. The task's result arrives as a
 * broadcast, which the receiver parses, records in the cache and hands to the results listener.
 * setDiscoveryListener must run first, because every path uses both listeners.
 */
package com.zenrevo.it.wifimanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.zenrevo.it.secureToken.ProductKeyDecoration;
import com.zenrevo.it.secureToken.SecureTokenServer;
import com.zenrevo.it.secureToken.TokenDecoration;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.WiFiHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PlantDiscovery {

    private static final String HTTP_DISCOVERY_ACTION = "HttpDiscoveryAction";
    private static final String TAG = "PlantDiscovery";
    /**
     * Milliseconds the Wi-Fi request waits before onUnavailable fires.
     */
    private static final int NETWORK_TIMEOUT = 20000;
    private Activity activity;

    private DiscoveryResultsListener m_listener;
    private DiscoveryCounterListener m_counterListener;
    /**
     * Hostname used by the latest discovery; both the receiver and onUnavailable report it as the
     * SSID.
     */
    private String m_connectedSSID;

    /**
     * counterListener must be non-null, since setSingleCall is called on it at once.
     */
    public void setDiscoveryListener(DiscoveryResultsListener listener, DiscoveryCounterListener counterListener, boolean singleExecution) {
        m_listener = listener;
        m_counterListener = counterListener;
        m_counterListener.setSingleCall(singleExecution);
    }

    PlantDiscovery(final Activity activity) {
        this.activity = activity;
    }

    private BroadcastReceiver m_plantDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new map is built for each broadcast; it stays empty for non-200 status codes or an
            // unparsable body.
            HashMap<String, String> inverterIPs = new HashMap<>();
            if (intent.getAction().equalsIgnoreCase(HTTP_DISCOVERY_ACTION)) {
                // A missing statusCode extra reads as -1 and is reported as a failure.
                int statusCode = intent.getIntExtra("statusCode", -1);
                //Unregister the receiver before making the callback
                activity.getApplication().getApplicationContext().unregisterReceiver(this);

                if (statusCode == 200) {
                    String message = intent.getStringExtra("message");
                    try {
                        JSONObject resultObj = new JSONObject(message);
                        JSONObject inverters = resultObj.getJSONObject("nodes");
                        Iterator<String> keys = inverters.keys();


                        // matches a mac address such as 00:11:22:33:44:55
                        Pattern pattern = Pattern.compile("([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2}){1}");

                        while (keys.hasNext()){
                            String currKey = keys.next();
                            // Only JSON object values not flagged MIA yield an address, and other
                            // entries are skipped. A missing ipAddress throws, which ends the loop
                            // but keeps the entries already added.
                            Object valueObj = inverters.get(currKey);
                            String value = null;
                            if(valueObj instanceof JSONObject) {
                                JSONObject valueJSON = ((JSONObject)valueObj);
                                if (!valueJSON.optBoolean("MIA")) {

                                    value = valueJSON.getString("ipAddress");
                                }
                            }

                            if(  value != null ) {
                                // A wildcard address maps to the default host address.
                                if( value.equalsIgnoreCase("*"))
                                    value = Configuration.DEFAULT_HOST_IP_ADDRESS;
                                // matches() needs the whole key to fit the pattern, so a key with
                                // any prefix takes the else branch. For example, key
                                // 0A:0B:0C:0D:0E:0F is stored as ABB-0A-0B-0C-0D-0E-0F.
                                if(pattern.matcher(currKey).matches()) {
                                    // the field is a mac address use ABB and set the field with dash instead
                                    inverterIPs.put("ABB-"+currKey.replace(":","-"), value);
                                } else {
                                    // the field is a serial number or a FIMER mac address \ serial number
                                    inverterIPs.put(currKey, value);

                                    // A key X1 is stored as both X1 and FIMER-X1, while a key
                                    // FIMER-X1 is stored once.
                                    if(!currKey.startsWith("FIMER-"))
                                        // also store the key with FIMER- prepended
                                        inverterIPs.put("FIMER-"+currKey, value);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // discoveryDone runs for every received result, successful or not, but
                // setDiscoveryCache is called only with a non-empty map, so a failed discovery
                // does not hand an empty map to the cache.
                m_counterListener.discoveryDone();
                if (!inverterIPs.isEmpty()) {
                    // Only save to cache if discovery succeeded
                    m_counterListener.setDiscoveryCache(inverterIPs);
                }

                m_listener.receiveDiscoveryResults(inverterIPs, m_connectedSSID, statusCode);
            }
        }
    };

    /**
     * The cache is used only when the counter listener says no discovery is needed and the
     * addressee is a key in it. In that case the whole cached map is reported with status 200 and
     * the given ssidName.
     */
    public void getPlantFromInverter(String ssidName, String addressee) {
        if (!m_counterListener.needsDiscovery() && m_counterListener.getDiscoveryCache().keySet().contains(addressee)) {
            m_counterListener.increaseDiscoveryCounter();
            m_listener.receiveDiscoveryResults(m_counterListener.getDiscoveryCache(), ssidName, 200);
        } else {

            execDiscovery(ssidName, addressee);
        }
    }

    /**
     * Hostname selection order: the given ssidName, then the SSID already associated, then the
     * addressee, then the literal nullDomainName.
     */
    private void execDiscovery(String ssidName, String addressee) {
        Log.d(TAG, "Try Plant Discovery calling ssid: " + ssidName + " to resolve addressee: " + addressee);
        String ipAddress = Configuration.DEFAULT_HOST_IP_ADDRESS;      //ip address default value
        if (ssidName == null) {
            ssidName = WiFiHandler.getSsidAlreadyAssociated(activity);
        }

        if (ssidName == null && addressee != null) {
            // no ssid known: use the addressee as hostname
            ssidName = addressee;
            // The IP changes from the default only on this addressee path, when the cache is valid
            // and holds a non-empty entry for the addressee.
            if(m_counterListener.isCacheValid()) {
                // check if there is an ipaddress to which you need to send the add inverter request to
                Map<String, String> cache = m_counterListener.getDiscoveryCache();
                String discoveredIP = cache.get(addressee);
                if (discoveredIP != null && !discoveredIP.isEmpty()) {
                    ipAddress = discoveredIP;
                }
            }
        }

        if(ssidName == null)
            ssidName = "nullDomainName";


        m_connectedSSID = ssidName;
        Log.d(TAG, "Supposed ssid = " + m_connectedSSID + " with ip address : " + ipAddress );
        // The chosen name becomes the URL host and is also passed, together with ipAddress, to the
        // body builder for the HTTP task.
        String url = "https://" + ssidName + "/v1/plantdiscovery";
        JSONObject plantDiscoveryRequestObj = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, url, null, EmbeddedHttpAsyncTask.HttpMethod.GET.name(), ssidName, ipAddress);
        getDesiredNetwork(plantDiscoveryRequestObj, m_plantDiscoveryReceiver);
    }

    public interface DiscoveryResultsListener {
        public void receiveDiscoveryResults(HashMap<String, String> results, String ssid, int statusCode);
    }

    public interface DiscoveryCounterListener {

        void setSingleCall(boolean singleExecution);

        boolean needsDiscovery();

        HashMap<String, String> getDiscoveryCache();

        void discoveryDone();

        void setDiscoveryCache(HashMap<String, String>inverterIPs);

        void increaseDiscoveryCounter();

        boolean isCacheValid();
    }

    /**
     * Binds the whole process to any Wi-Fi network. The receiver is registered before the task
     * runs so its result broadcast cannot be missed. Without Wi-Fi for NETWORK_TIMEOUT ms the
     * system releases the request, and the discovery is reported failed with status -1.
     */
    private void getDesiredNetwork(final JSONObject plantDiscoveryRequestObj, final BroadcastReceiver currentReceiver) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                // unbind first, then bind the process to the wifi network
                connectivityManager.bindProcessToNetwork(null);
                // Binding affects every socket the process opens afterwards, not only this
                // request.
                Log.d("PLANT-DISCOVERY", "is network bound: " + connectivityManager.bindProcessToNetwork(network));

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(HTTP_DISCOVERY_ACTION);

                activity.getApplicationContext().registerReceiver(currentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

                // The hostname field of the request object feeds the product key decoration; an
                // empty one is only logged.
                String targetURL = plantDiscoveryRequestObj.optString("hostname");
                if (targetURL.isEmpty()) {
                    Log.d(TAG,"empty SSID provided. The url doesn't refer to an hostname but to an ip address");
                }
                // The task receives the granted network and is given HTTP_DISCOVERY_ACTION, the
                // action the receiver filters on.
                EmbeddedHttpAsyncTask asyncTask = new EmbeddedHttpAsyncTask(activity, "PLANT-DISCOVERY", null , network, HTTP_DISCOVERY_ACTION);
                new TokenDecoration(activity, SecureTokenServer.idType.BY_INV_TOKEN).setTokenDecorator(asyncTask);
                new ProductKeyDecoration(activity, targetURL).setProductKeyDecorator(asyncTask);
                asyncTask.execute(plantDiscoveryRequestObj);
                // Unregistering after the first callback keeps a later network change from
                // starting a second request.
                connectivityManager.unregisterNetworkCallback(this);
            }

            @Override
            public void onUnavailable() {
                // On this path the receiver was never registered, so discoveryDone is not called
                // and the cache is left untouched.
                m_listener.receiveDiscoveryResults(new HashMap<String, String>(), m_connectedSSID, -1);
            }
        }, NETWORK_TIMEOUT);
    }
}
