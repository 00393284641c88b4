/*
 * Job parameter whose value for each offset is the integer under the JSON "value" key plus that
 * offset.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import org.json.JSONObject;

public class IncrementalInteger extends JobParameter
{
    int paramValue;

    private static final String TEMPLATE_TYPE_CONFIGURE_RS_485_PARAM_NAME = "<%rs_485%>";

    public IncrementalInteger(String pHolder, JSONObject data)
    {
        // optInt yields 0 when "value" is missing or not numeric, so offsets then count from 0.
        paramValue = data.optInt("value");
        this.placeHolder = pHolder;
    }

    @Override
    public String getNextValue(int offset)
    {
        return String.valueOf(this.paramValue + offset);
    }

    @Override
    public String getPlaceHolder()
    {
        // Returns the fixed rs_485 token, while getPHolder returns the placeholder passed to the
        // constructor.
        return TEMPLATE_TYPE_CONFIGURE_RS_485_PARAM_NAME;
    }
}
