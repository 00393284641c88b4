/*
 * Checks how NetworksHolder merges plants: the same inverters in another order are not added
 * again, a superset grows the plant it extends, and a disjoint list becomes a new plant.
 */
package com.zenrevo.it.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class NetworksHolderTest {

    private static ArrayList<String> plant(String... ssids) {
        return new ArrayList<>(Arrays.asList(ssids));
    }

    @Test
    public void aPlantIsKeptOnceAndGrowsWithNewInverters() {
        NetworksHolder plants = new NetworksHolder();
        assertTrue(plants.addNewPlant(plant("A", "B")));
        assertFalse(plants.addNewPlant(plant("B", "A")));
        assertTrue(plants.addNewPlant(plant("A", "B", "C")));
        assertTrue(plants.addNewPlant(plant("D")));
        assertEquals(plant("A", "B", "C"), plants.getPlantNetworkContaining("A").getPlantInverters());
        // Only two plants remain, A B C and D, so C with D lies in no single plant.
        assertEquals(2, plants.nets.size());
        assertTrue(plants.aPlantContainsAll(plant("C", "A")));
        assertFalse(plants.aPlantContainsAll(plant("C", "D")));
    }
}
