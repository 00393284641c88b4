/*
 * Job parameter that picks its value by position from the JSON array under "value". The offset
 * passed to getNextValue is used directly as the array index.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListValuesJobParam extends JobParameter
{

    JSONArray paramValue = new JSONArray();

    private static final String TEMPLATE_TYPE_LIST_PARAM_NAME = "<%param_list%>";

    public ListValuesJobParam(String pHolder, JSONObject data)
    {
        // Replaces the empty array from the field initializer, and optJSONArray yields null when
        // "value" is absent or not an array.
        this.paramValue = data.optJSONArray("value");
        this.placeHolder = pHolder;
    }

    @Override
    public String getNextValue(int offset)
    {
        try
        {
            // An index past the end raises JSONException, which is caught below.
            return paramValue.getString(offset);
        }
        catch (JSONException exc)
        {
            Log.e("ListValuesJobParam", "Error in retrieving value for index: " + offset);
            // On a lookup error the offset is logged and the caller gets an empty string instead
            // of an exception.
            return "";
        }
    }

    @Override
    public String getPlaceHolder()
    {
        return TEMPLATE_TYPE_LIST_PARAM_NAME;
    }
}
