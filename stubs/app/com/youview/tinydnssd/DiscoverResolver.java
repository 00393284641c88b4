/*
 * Small replacement for tiny-dnssd (com.youview.tinydnssd, not served by any registry here). It
 * hands the DNS-SD browse and resolve of one service type on to org.jmdns:jmdns, and calls the
 * listener with every service resolved so far once a short quiet spell follows the last new one.
 * Plain Java: it runs without Android's native code.
 */
package com.youview.tinydnssd;

import android.content.Context;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DiscoverResolver {

    private static final long QUIET_SPELL_MILLIS = 1000;

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final Map<String, MDNSDiscover.Result> services = new HashMap<>();
    private final Timer timer = new Timer("DiscoverResolver", true);
    private TimerTask pendingReport;
    private JmDNS jmdns;
    private boolean stopped;

    public DiscoverResolver(Context context, String serviceType, Listener listener) {
        // "_https._tcp." is looked up in the local domain, as "_https._tcp.local."
        this.serviceType = serviceType.endsWith("local.") ? serviceType : serviceType + "local.";
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JmDNS created = JmDNS.create();
                    synchronized (DiscoverResolver.this) {
                        if (stopped) {
                            created.close();
                            return;
                        }
                        jmdns = created;
                    }
                    created.addServiceListener(serviceType, serviceListener);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "DiscoverResolver-start").start();
    }

    public synchronized void stop() {
        stopped = true;
        timer.cancel();
        if (jmdns != null) {
            final JmDNS closing = jmdns;
            jmdns = null;
            // Closing waits for jmdns' own threads, which may be the ones calling stop().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "DiscoverResolver-stop").start();
        }
    }

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        // This body is empty in the stub, so a service that goes away stays in the map reported to
        // the listener; tiny-dnssd removes lost services.
        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Inet4Address[] addresses = info.getInet4Addresses();
            if (addresses.length == 0) {
                return;
            }
            MDNSDiscover.Result result = new MDNSDiscover.Result();
            result.a = new MDNSDiscover.A();
            result.a.fqdn = info.getServer().replaceAll("\\.$", "");
            result.a.ipaddr = addresses[0].getHostAddress();
            result.txt = new MDNSDiscover.TXT();
            result.txt.dict = new HashMap<>();
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                result.txt.dict.put(name, info.getPropertyString(name));
            }
            report(info.getQualifiedName(), result);
        }
    };

    private synchronized void report(String name, MDNSDiscover.Result result) {
        if (stopped) {
            return;
        }
        services.put(name, result);
        if (pendingReport != null) {
            pendingReport.cancel();
        }
        pendingReport = new TimerTask() {
            @Override
            public void run() {
                Map<String, MDNSDiscover.Result> snapshot;
                synchronized (DiscoverResolver.this) {
                    if (stopped) {
                        return;
                    }
                    snapshot = Collections.unmodifiableMap(new HashMap<>(services));
                }
                listener.onServicesChanged(snapshot);
            }
        };
        timer.schedule(pendingReport, QUIET_SPELL_MILLIS);
    }
}
