package com.zenrevo.it.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Convert a JSONObject to HashMap
	 * @param jo JSONObject to be converted
	 * @return HashMap
	 */
	public static HashMap<String, String> joToHashmap(JSONObject jo) {
		// A null input gives an empty map.
		HashMap<String, String> hm = new HashMap<String,String>();
		if(jo != null){
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				// Entries whose value getString rejects are skipped, rather than aborting the
				// conversion.
				try {
					String key = iter.next();
					String value = jo.getString(key);
					hm.put(key, value);
				} catch (Exception e) {
					//Do nothing
				}
			}
		}
		return hm;
	}

	/**
	 * Verify if a string is a valid JSON string
	 * @param JsonString String
	 * @return boolean Flag indicating the validity state
	 */
	public static boolean checkJsonString(String JsonString) {
		//Check for null or empty strings
		if(JsonString == null || JsonString.isEmpty()){
			// Null or empty input counts as valid.
			return true;
		}
		//Valid JSONObject
		try{
			new JSONObject(JsonString);
			return true; //valid JSON
		} 
		//Not a valid JSONObject, check if it is a JSONArray
		catch (Exception e) {
			try{
				// Either a top-level object or a top-level array is accepted.
				new JSONArray(JsonString);
			} catch (Exception ex) {
				return false; //not valid JSON
			}
		} //End outer catch
		//End check, valid JSON
		return true;
	}
	
	/**
	 * Match the provided key and value within a JSON string
	 * @param jsonString The JSON string
	 * @param key        The key
	 * @param value      The value to be search
	 * @param fullLine   Flag indicating whether the value should be the full line or just a subset to be found
	 * @return Returns true if match, false otherwise
	 */
	public static boolean findKeyValueInJsonString(String jsonString, String key, String value, boolean fullLine){
		JSONObject jsonObject = null;
		try{
			//Create an instance of the requested JSONObject
			jsonObject = new JSONObject(jsonString);
		} catch (Exception e) {
			return false; //Not valid JSON string
		}
		
		//Extract json line and check it
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String currentKey = iterator.next();
			//Check for matching key
			if(currentKey.equalsIgnoreCase(key)) {
				String currentValue = jsonObject.optString(currentKey, "");
				//Check if value is the full string expected or just a portion
				if(fullLine){
					return currentValue.equalsIgnoreCase(value);
				} else {
					//Partial match
					return currentValue.toLowerCase().contains(value.toLowerCase());
				}
			}
		}
		//Key and value not found into the main JSON
		return false;
	}
	
}
