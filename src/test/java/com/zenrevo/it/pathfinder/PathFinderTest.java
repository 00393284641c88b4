/*
 * Drives PathFinder through connectToWiFiAndDiscovery with WiFiHandler's mock flag on, so joining
 * succeeds at once and MockConnectedSsid records the network joined. The keys map answers the
 * secret decorator's questions about which SSIDs have a key, and the listener collects SSIDs sent
 * to DNS-SD discovery, banned SSIDs and the failed SSIDs reported at the end. Each test sets keys,
 * bans and plants, then checks which inverter was discovered and which failed.
 */
package com.zenrevo.it.pathfinder;

import static org.junit.Assert.assertEquals;

import com.zenrevo.it.host.CordovaHost;
import com.zenrevo.it.util.WiFiHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PathFinder, the search for a reachable inverter below Android 10: driven with WiFiHandler's
 * mock flag, which joins a network at once, as the code allows on SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
public class PathFinderTest {

    /**
     * SSID to key; an SSID absent here is reported to PathFinder as having no key.
     */
    private final Map<String, String> keys = new HashMap<>();
    private final List<String> discovered = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final List<String> banned = new ArrayList<>();
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost(new CordovaHost.Device(), System.out);
        WiFiHandler.MockEnabled = true;
    }

    /**
     * The mock flag is static, so it is reset after each test to keep it from leaking into later
     * tests.
     */
    @After
    public void stop() {
        WiFiHandler.MockEnabled = false;
    }

    private void find(List<String> programmed, List<String> scanned, NetworksHolder plants) {
        PathFinder pathFinder = new PathFinder(host.activity, null);
        pathFinder.setSecretDecorator(new PathFinder.SecretDecorator() {
            @Override public boolean isAvailable(String ssid) { return keys.containsKey(ssid); }
            @Override public String get(String ssid) { return keys.get(ssid); }
        });
        // Fresh ArrayList copies are passed, so nothing PathFinder does to them reaches the test's
        // lists.
        pathFinder.init(new ArrayList<>(programmed), new ArrayList<>(scanned), plants, new PathFinder.PathFinderListener() {
            @Override public void launchDNSSD(String ssid) { discovered.add(ssid); }
            @Override public void setPermissionDenied(String ssid) { }
            @Override public void setBanned(String ssid) { banned.add(ssid); }
            // isBanned reads the same list setBanned adds to, so a test can ban an SSID before the
            // search starts.
            @Override public boolean isBanned(String ssid) { return banned.contains(ssid); }
            @Override public void receiveFailedSSIDs(ArrayList<String> failedSSIDs) { failed.addAll(failedSSIDs); }
        });
        pathFinder.connectToWiFiAndDiscovery();
    }

    @Test
    public void aScannedInverterWithAKeyIsJoinedAndDiscovered() {
        // W is programmed but neither scanned nor keyed, so only X is joined and discovered.
        keys.put("X", "PK");
        find(Arrays.asList("W", "X"), Arrays.asList("X"), new NetworksHolder());
        assertEquals(Arrays.asList("X"), discovered);
        assertEquals("X", WiFiHandler.MockConnectedSsid);
    }

    @Test
    public void bannedInvertersAreSkipped() {
        keys.put("X", "PK");
        keys.put("Y", "PK");
        // X is scanned and keyed but banned, so the search passes over it to Y.
        banned.add("X");
        find(Arrays.asList("X", "Y"), Arrays.asList("X", "Y"), new NetworksHolder());
        assertEquals(Arrays.asList("Y"), discovered);
    }

    @Test
    public void anotherInverterOfThePlantIsTriedNext() {
        keys.put("Y", "PK");
        NetworksHolder plants = new NetworksHolder();
        // X is programmed but not scanned; Y shares its plant, is scanned and has a key, so Y is
        // joined in its place.
        plants.addNewPlant(new ArrayList<>(Arrays.asList("X", "Y")));
        find(Arrays.asList("X"), Arrays.asList("Y"), plants);
        assertEquals(Arrays.asList("Y"), discovered);
        assertEquals("Y", WiFiHandler.MockConnectedSsid);
    }

    @Test
    public void theNextPlantIsSearchedFromItsFirstInverter() {
        keys.put("B2", "PK");
        NetworksHolder plants = new NetworksHolder();
        plants.addNewPlant(new ArrayList<>(Arrays.asList("A1", "A2", "A3")));
        plants.addNewPlant(new ArrayList<>(Arrays.asList("B1", "B2")));
        // A1's plant has no scanned inverter with a key, so the search moves on to B1's plant and
        // finds B2 there.
        find(Arrays.asList("A1", "B1"), Arrays.asList("B2"), plants);
        assertEquals(Arrays.asList("B2"), discovered);
    }

    @Test
    public void anInverterThatIsJoinedAlreadyIsDiscoveredAndTheSearchEnds() {
        keys.put("X", "PK");
        keys.put("Y", "PK");
        // X is already joined, so it goes straight to discovery and Y is never tried, although it
        // also has a key.
        WiFiHandler.MockConnectedSsid = "X";
        find(Arrays.asList("X", "Y"), Arrays.asList("X", "Y"), new NetworksHolder());
        assertEquals(Arrays.asList("X"), discovered);
        assertEquals("X", WiFiHandler.MockConnectedSsid);

        NetworksHolder plants = new NetworksHolder();
        plants.addNewPlant(new ArrayList<>(Arrays.asList("W", "Y")));
        // The second run starts with Y joined; Y, W's plant partner, is discovered and nothing is
        // reported failed.
        WiFiHandler.MockConnectedSsid = "Y";
        find(Arrays.asList("W"), Arrays.asList("Y"), plants);
        assertEquals(Arrays.asList("X", "Y"), discovered);
        assertEquals(Arrays.asList(), failed);
    }

    @Test
    public void whenNoneIsLeftEveryProgrammedInverterFails() {
        keys.put("X", "PK");
        // With nothing scanned, every programmed SSID comes back through receiveFailedSSIDs in
        // programmed order, keyed or not.
        find(Arrays.asList("X", "Z"), Arrays.asList(), new NetworksHolder());
        assertEquals(Arrays.asList(), discovered);
        assertEquals(Arrays.asList("X", "Z"), failed);
    }
}
