/*
 * Groups inverter SSIDs into plants, one PlantNetwork per plant, and answers membership questions
 * across all plants. Lookups scan plants in insertion order and use the first match. addNewPlant
 * keeps plants from overlapping: a list that shares any SSID with an existing plant replaces that
 * plant instead of adding a new one.
 */
package com.zenrevo.it.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NetworksHolder {

    ArrayList<PlantNetwork> nets = new ArrayList<>();

    public boolean contains(String SSID) {
        for (PlantNetwork pn : nets) {
            if (pn.contains(SSID)) {
                return true;
            }
        }
        return false;
    }

    public PlantNetwork getPlantNetworkContaining(String SSID) {
        for (PlantNetwork pn : nets) {
            if (pn.contains(SSID)) {
                return pn;
            }
        }
        return null;
    }

    public boolean aPlantContainsAll(ArrayList<String> plantInverters) {
        for (PlantNetwork pn : nets) {
            if (pn.containsAll(plantInverters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first plant that overlaps the list decides the result. If that plant already holds
     * every given SSID, nothing changes and the method returns false. Otherwise the plant is
     * replaced by one holding exactly the new list, so its extra SSIDs are dropped. For example,
     * [A,B] with [B,C] gives [B,C], while [A,B] with [A] returns false. A list with no overlap is
     * appended.
     */
    public boolean addNewPlant(ArrayList<String> plantInverters) {
        PlantNetwork p = new PlantNetwork(plantInverters);
        for (PlantNetwork pn : nets) {
            // A plant that shares an inverter with the list is the same plant.
            if (!Collections.disjoint(pn.getPlantInverters(), plantInverters)) {
                if (!pn.getPlantInverters().containsAll(plantInverters)) {
                    nets.set(nets.indexOf(pn), new PlantNetwork(plantInverters));
                    return true;
                }
                return false;
            }

        }
        nets.add(p);
        return true;
    }

    /**
     * Stores its own copy of the SSID list, plus optional device data keyed by SSID.
     */
    protected class PlantNetwork {

        ArrayList<String> pn = new ArrayList<>();
        HashMap<String, DeviceData> dd = new HashMap<>();

        protected PlantNetwork(String SSID) {
            pn.add(SSID);
        }

        protected PlantNetwork(ArrayList<String> ssids) {
            pn.addAll(ssids);
        }

        protected PlantNetwork(ArrayList<String> ssids, HashMap<String, String> ssidPasswordMapping) {
            pn.addAll(ssids);
            // only the first SSID gets its device data
            for (String ssid : ssids) {
                dd.put(ssid, new DeviceData(ssidPasswordMapping.get(ssid)));
                return;
            }

        }


        /**
         * Returns the internal list itself, so changes the caller makes alter this plant.
         */
        public ArrayList<String> getPlantInverters() {
            return pn;
        }

        protected boolean contains(String SSID) {
            return pn.contains(SSID);
        }

        protected boolean containsAll(ArrayList ssids) {
            return pn.containsAll(ssids);
        }
    }

    private class DeviceData {
        String passphrase;

        protected DeviceData(String password) {
            passphrase = password;
        }

        /**
         * The passphrase comparison ignores case.
         */
        protected boolean passwordEquals(String password) {
            return this.passphrase.equalsIgnoreCase(password);
        }
    }

}
