/*
 * Small replacement for tiny-dnssd (com.youview.tinydnssd, not served by any registry here): the
 * resolved service records that DiscoverResolver hands on. Only the fields DNSSD reads.
 */
package com.youview.tinydnssd;

import java.util.Map;

public class MDNSDiscover {

    private MDNSDiscover() {
    }

    /** One resolved service: its TXT record and its host's address record. */
    public static class Result {
        public TXT txt;
        public A a;
    }

    public static class TXT {
        public Map<String, String> dict;
    }

    public static class A {
        /** Host name, e.g. "inv1.local". */
        public String fqdn;
        public String ipaddr;
    }
}
