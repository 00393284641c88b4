/*
 * Builds JobParameter from JSON and checks getNextValue(n) for each known type; an unknown type
 * gives null.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobParameterTest {

    private static JobParameter parameter(String json) throws Exception {
        return JobParameter.newInstance(new JSONObject(json));
    }

    @Test
    public void eachTypeCountsOnFromItsValue() throws Exception {
        assertEquals("192.168.2.1", parameter("{\"type\": \"incremental_ip_address\", \"value\": \"192.168.1.254\"}").getNextValue(3));
        assertEquals("7", parameter("{\"type\": \"CONFIGURE_RS_485\", \"value\": 5}").getNextValue(2));
        JobParameter list = parameter("{\"type\": \"param_list\", \"value\": [\"a\", \"b\"]}");
        assertEquals("b", list.getNextValue(1));
        // Index 2 lies past the two-item list and yields an empty string, not an exception.
        assertEquals("", list.getNextValue(2));
        assertNull(parameter("{\"type\": \"unknown\", \"value\": 1}"));
    }
}
