package com.zenrevo.it.util.binder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * Helper that runs a callback on a network of the chosen transport; it cannot be instantiated.
 */
public class NetworkBinder {

    private static final int NETWORK_TIMEOUT = 20000;

    private NetworkBinder() {
    }

    public enum NetworkType {
        Default,
        Wifi,
        Cellular
    }

    public interface BinderCallback{
        void execute(Network network);
    }

    /**
     * For Default the callback runs at once on the calling thread with null and no request is
     * made. Exceptions thrown by the callback are discarded on both paths.
     */
    public static void bindNetwork(Context context, NetworkType networkType, final BinderCallback callback) {
        if(networkType == NetworkType.Default){
            try {
                callback.execute(null);
            } catch (Exception e) {}
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();

        switch (networkType){
            case Cellular:
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                break;
            case Wifi:
            default:
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                break;
        }


        // The callback is unregistered after the first available network, so the callback runs at
        // most once per call. It never runs if no matching network appears, and the system releases
        // the request after NETWORK_TIMEOUT ms.
        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    // unbind first, then bind the process to the requested network
                    connectivityManager.bindProcessToNetwork(null);
                    // The process stays bound to this network after the callback returns.
                    Log.d("NetworkBinder", "is network bound: " + connectivityManager.bindProcessToNetwork(network));
                    try {
                        callback.execute(network);
                    } catch (Exception e) {}
                    connectivityManager.unregisterNetworkCallback(this);
                } catch (NullPointerException e) {
                }
            }
        }, NETWORK_TIMEOUT);
    }
}
