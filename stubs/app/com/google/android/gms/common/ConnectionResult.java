/*
 * Stand-in for Google Play services (com.google.android.gms): its client only talks to the Play
 * services app, which no machine here has. Only the members GPSHandler uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
