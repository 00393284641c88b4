package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;

import com.zenrevo.it.wifimanager.WifiManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

/**
 * DNS-SD discovery over multicast, in a private network namespace so that nothing goes out on
 * the machine's network: the test runs this class's main in a child JVM under unshare. By hand:
 * unshare -n sh -c 'ip link set lo up; ip link set lo multicast on; ip route add 224.0.0.0/4 dev lo;
 * java -cp CLASSPATH com.zenrevo.it.util.DNSSDTest register'
 */
public class DNSSDTest {

    @Test
    public void findsTheHostOfTheServiceWithTheInvertersTypeId() throws Exception {
        assertEquals("{inv1=127.0.0.1}", runInNamespace("register"));
    }

    @Test
    public void reportsNothingAfterTheTimeoutWhenNoServiceAnswers() throws Exception {
        assertEquals("{}", runInNamespace("none"));
    }

    @Test
    public void aScanThatTimedOutLetsTheNextOneRun() throws Exception {
        assertEquals("{}", runInNamespace("again"));
    }

    private static String runInNamespace(String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String command = "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec '"
                + java + "' -cp '" + System.getProperty("java.class.path") + "' " + DNSSDTest.class.getName() + " " + mode;
        Process child = new ProcessBuilder("unshare", "-n", "sh", "-c", command).redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, child.waitFor());
        String[] lines = output.trim().split("\n");
        return lines[lines.length - 1].replace("RESULT ", "");
    }

    /**
     * The child: registers two services (with "register"), scans as the app does and prints the map;
     * with "again", after a first scan that found nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("register")) {
            JmDNS inverter = JmDNS.create(InetAddress.getByName("127.0.0.1"), "inv1");
            inverter.registerService(ServiceInfo.create(WifiManager.DNSSD_SERVICE_TYPE + "local.", "inverter", 443, 0, 0,
                    Collections.singletonMap(WifiManager.DNSSD_SERVICE_UUID_NAME, WifiManager.DNSSD_SERVICE_UUID_VALUE)));
            JmDNS printer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "printer1");
            printer.registerService(ServiceInfo.create(WifiManager.DNSSD_SERVICE_TYPE + "local.", "printer", 443, 0, 0,
                    Collections.singletonMap(WifiManager.DNSSD_SERVICE_UUID_NAME, "another-type")));
            // The devices announce themselves (probing, then announcing) before the app scans.
            Thread.sleep(5000);
        }
        final CountDownLatch[] done = {new CountDownLatch(1)};
        final HashMap<String, String>[] found = new HashMap[1];
        DNSSD dnssd = new DNSSD(null);
        dnssd.setListener(results -> {
            found[0] = results;
            done[0].countDown();
        });
        if (args[0].equals("again")) {
            dnssd.scanNetwork(WifiManager.DNSSD_SERVICE_TYPE, WifiManager.DNSSD_SERVICE_UUID_NAME, WifiManager.DNSSD_SERVICE_UUID_VALUE);
            done[0].await(20, TimeUnit.SECONDS);
            found[0] = null;
            done[0] = new CountDownLatch(1);
        }
        dnssd.scanNetwork(WifiManager.DNSSD_SERVICE_TYPE, WifiManager.DNSSD_SERVICE_UUID_NAME, WifiManager.DNSSD_SERVICE_UUID_VALUE);
        done[0].await(20, TimeUnit.SECONDS);
        System.out.println("RESULT " + found[0]);
        System.exit(0);
    }
}
