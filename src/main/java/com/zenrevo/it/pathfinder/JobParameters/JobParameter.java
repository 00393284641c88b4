/*
 * Base type and factory for job parameters. newInstance reads "type" and "placeHolder" from a JSON
 * object and builds the matching subclass, and each subclass turns an integer offset into a string
 * value through getNextValue. Two placeholders exist side by side: the configured one from
 * getPHolder and the fixed token each subclass returns from getPlaceHolder.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import org.json.JSONObject;

public abstract class JobParameter
{

    private static final String TEMPLATE_TYPE_LIST = "param_list";
    private static final String TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS = "incremental_ip_address";
    private static final String TEMPLATE_TYPE_CONFIGURE_RS_485 = "configure_rs_485";
    private static final String TEMPLATE_TYPE_LIST_PARAM_NAME = "<%param_list%>";
    private static final String TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS_PARAM_NAME = "<%ip_address%>";
    private static final String TEMPLATE_TYPE_CONFIGURE_RS_485_PARAM_NAME = "<%rs_485%>";

    protected String placeHolder;

    public static JobParameter newInstance(JSONObject data)
    {
        if (data != null)
        {
            // optString gives an empty string for a missing key, so a missing type falls through
            // every branch, and a missing placeHolder is stored as empty.
            String type = data.optString("type");
            String placeHolder = data.optString("placeHolder");

            // Matching ignores case, so "Incremental_IP_Address" also selects the IP parameter.
            if (type.equalsIgnoreCase(TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS))
            {
                return new IngrementalIpAddress(placeHolder, data);
            }
            else if (type.equalsIgnoreCase(TEMPLATE_TYPE_CONFIGURE_RS_485))
            {
                return new IncrementalInteger(placeHolder, data);
            }
            else if (type.equalsIgnoreCase(TEMPLATE_TYPE_LIST))
            {
                return new ListValuesJobParam(placeHolder, data);
            }

        }
        // Reached for null data and for any unrecognised type, so callers must handle null.
        return null;
    }

    public String getPHolder()
    {
        return this.placeHolder;
    }

    public abstract String getNextValue(int offset);

    public abstract String getPlaceHolder();
}
