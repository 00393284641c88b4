/*
 * Holds the default host address that plant discovery falls back to.
 */
package com.zenrevo.it.wifimanager;

public class Configuration {

    public static String DEFAULT_HOST_IP_ADDRESS = "192.168.117.1";

    private Configuration() {
    }
}
