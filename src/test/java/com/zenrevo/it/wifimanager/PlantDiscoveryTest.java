package com.zenrevo.it.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.zenrevo.it.host.CordovaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Plant discovery in mock mode, answered from a mocked-data.json on external storage. */
@RunWith(RobolectricTestRunner.class)
public class PlantDiscoveryTest {

    /**
     * Rewrites the single mock entry with the given status and nodes, then clears the static
     * ms_jsonArray, as EmbeddedHttpMockHandlerTest does, so that the rewritten file is used.
     */
    private static void answerDiscovery(int status, String nodes) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        Files.writeString(new File(dir, "mocked-data.json").toPath(), "[{\"method\": \"GET\", \"hosts\": [\"192.168.117.1\"],"
                + " \"endpoint\": \"/v1/plantdiscovery\", \"matchPartialUrl\": false, \"statusCode\": " + status + ","
                + " \"responseHeaders\": {}, \"response\": {\"nodes\": " + nodes + "}}]");
        ReflectionHelpers.setStaticField(Class.forName("com.zenrevo.it.util.EmbeddedHttpMockHandler"), "ms_jsonArray", null);
    }

    @Test
    public void nodesBecomeAddressesByInverterNameAndAFailedDiscoveryKeepsTheCache() throws Exception {
        CordovaHost.Device device = new CordovaHost.Device();
        device.mock = true;
        CordovaHost host = new CordovaHost(device, System.out);
        host.start();
        // Four nodes: a colon-separated key whose ipAddress is "*", a bare id, a full SSID, and
        // one flagged MIA.
        answerDiscovery(200, "{\"90:70:65:40:2d:61\": {\"ipAddress\": \"*\"}, \"123456\": {\"ipAddress\": \"127.0.0.2\"},"
                + " \"FIMER-777\": {\"ipAddress\": \"127.0.0.3\"}, \"555\": {\"ipAddress\": \"127.0.0.5\", \"MIA\": true}}");
        PlantDiscovery.DiscoveryCounterListener counter = ReflectionHelpers.getField(WifiManager.getInstance(), "m_discoveryCounterListener");
        List<Map<String, String>> answers = new ArrayList<>();
        List<Integer> statuses = new ArrayList<>();
        PlantDiscovery discovery = new PlantDiscovery(host.activity);
        discovery.setDiscoveryListener((results, ssid, status) -> {
            answers.add(new TreeMap<>(results));
            statuses.add(status);
        }, counter, false);

        discovery.getPlantFromInverter("INV", null);
        host.settle();
        Map<String, String> plant = new HashMap<>();
        plant.put("ABB-90-70-65-40-2d-61", "192.168.117.1");
        plant.put("123456", "127.0.0.2");
        plant.put("FIMER-123456", "127.0.0.2");
        plant.put("FIMER-777", "127.0.0.3");
        assertEquals(new TreeMap<>(plant), answers.get(0));

        // A 401 reply gives an empty map with status 401, yet the counter's cache still holds the
        // plant from the first call.
        answerDiscovery(401, "{}");
        discovery.getPlantFromInverter("INV", null);
        host.settle();
        assertEquals(new TreeMap<>(), answers.get(1));
        assertEquals(Integer.valueOf(401), statuses.get(1));
        assertEquals(plant, counter.getDiscoveryCache());
        host.close();
    }

    @Test
    public void withoutWiFiTheDiscoveryFailsOnceTheSystemGivesUp() throws Exception {
        // A default device is joined to no network, so discovery has to ask the system for Wi-Fi.
        CordovaHost host = new CordovaHost(new CordovaHost.Device(), System.out);
        host.start();
        PlantDiscovery.DiscoveryCounterListener counter = ReflectionHelpers.getField(WifiManager.getInstance(), "m_discoveryCounterListener");
        List<Integer> statuses = new ArrayList<>();
        PlantDiscovery discovery = new PlantDiscovery(host.activity);
        discovery.setDiscoveryListener((results, ssid, status) -> statuses.add(status), counter, false);
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks already registered are set aside so that the one added by the discovery can be
        // picked out later.
        Set<ConnectivityManager.NetworkCallback> waiting = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());

        discovery.getPlantFromInverter("INV", null);
        host.settle();
        // Nothing is reported while the network request is still pending.
        assertEquals(Collections.emptyList(), statuses);
        // The system calls the request's onUnavailable once its timeout passes without Wi-Fi.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            if (!waiting.contains(callback))
                callback.onUnavailable();
        // The failure is reported exactly once, with status -1.
        assertEquals(Collections.singletonList(-1), statuses);
        host.close();
    }
}
