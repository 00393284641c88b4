/*
 * Covers JsonUtils's validity check, key-value search and map conversion, and
 * DeviceUtil.extractDeviceId, all as plain JUnit tests without a Robolectric runner.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void jsonTextIsCheckedAndSearched() throws Exception {
        // Empty text counts as valid, as does a top-level array; only the unclosed object fails.
        assertTrue(JsonUtils.checkJsonString(""));
        assertTrue(JsonUtils.checkJsonString("[1]"));
        assertFalse(JsonUtils.checkJsonString("{nope"));
        // The key matches regardless of case; with the last flag true the whole value must match
        // ignoring case, with false a substring is enough, so "ONE" is found only in the second
        // form.
        assertTrue(JsonUtils.findKeyValueInJsonString("{\"Name\": \"Inverter One\"}", "name", "inverter one", true));
        assertTrue(JsonUtils.findKeyValueInJsonString("{\"Name\": \"Inverter One\"}", "name", "ONE", false));
        assertFalse(JsonUtils.findKeyValueInJsonString("{\"Name\": \"Inverter One\"}", "name", "ONE", true));
        // A TreeMap fixes the key order so the printed map can be compared as text.
        assertEquals("{a=1, b=true}", new java.util.TreeMap<>(JsonUtils.joToHashmap(new JSONObject("{\"a\": 1, \"b\": true}"))).toString());
    }

    @Test
    public void theDeviceIdIsTheSsidWithoutItsPrefix() {
        // The prefix is stripped from one SSID form, while the other form comes back unchanged
        // despite its dash.
        assertEquals("123456", DeviceUtil.extractDeviceId("FIMER-123456"));
        assertEquals("ABB-90-70-65-40-2d-61", DeviceUtil.extractDeviceId("ABB-90-70-65-40-2d-61"));
    }
}
