/*
 * Stand-in for the phone's network stack: under Robolectric android.net.Network.openConnection
 * fails (the JVM has no InetAddress.getAllByNameOnNet), so a URL opened on a network is opened on
 * this machine. Register it with @Config(shadows = NetworkShadow.class).
 */
package com.zenrevo.it.host;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }
}
