package com.zenrevo.it.util;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for result delivery; each instance gets its own random UUID as id at construction, so no
 * two instances share an id.
 */
public abstract class Callback {

	private String m_callbackId;

	/**
	 * Constructor
	 */
	public Callback() {
		m_callbackId = UUID.randomUUID().toString();
	}

	/**
	 * Callback success
	 *
	 * @param response Response to be delivered to the callback
	 */
	public abstract void success(PluginResult response);

	/**
	 * Callback error
	 *
	 * @param response Response to be delivered to the callback
	 */
	public abstract void error(PluginResult response);

	/**
	 * Return the callback's id
	 *
	 * @return Callback's id
	 */
	public String getCallbackId() {
		return m_callbackId;
	}

	/**
	 * Sends the callback result
	 *
	 * @param response Response to be delivered to the callback
	 */
	public void sendPluginResult(PluginResult response) {
		// Only OK and ERROR are dispatched. A null status throws NullPointerException here. The
		// default branch catches any constant later added to Status, and such a result would be
		// dropped silently.
		switch (response.m_status) {
			case OK:
				success(response);
				break;
			case ERROR:
				error(response);
				break;
			default:
				break;
		}
	}

	//------------------------------------------------------------
	// Helper methods
	//------------------------------------------------------------

	/**
	 * Create a standard response object for JSON callback invocation.
	 *
	 * @param status  Status
	 * @param exception_code  Exception code
	 * @param data   Data as String
	 * @return PluginResult Plugin result with data as String
	 */
	@Deprecated
	public static PluginResult createResponse(PluginResult.Status status, int exception_code, String data) {
		PluginResult result = null;
		try {
			JSONObject obj = new JSONObject();
			// The numeric code goes under "status", apart from the PluginResult status. For
			// example, code 0 with data "x" gives {"status":0,"data":"x"}.
			obj.put("status", exception_code);
			obj.put("data", data);
			result = new PluginResult(status, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null only when building the JSON threw JSONException.
		return result;
	}

	/**
	 * Create a standard response object for JSON callback invocation.
	 *
	 * @param status  Status
	 * @param code    Exception code
	 * @param data    Data as JSONObject
	 * @return PluginResult Plugin result with data as JSONObject
	 */
	public static PluginResult createResponse(PluginResult.Status status, int code, JSONObject data) {
		PluginResult result = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("status", code);
			// With org.json, putting a null value removes the key, so a null data yields an object
			// with "status" only.
			obj.put("data", data);
			result = new PluginResult(status, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	//------------------------------------------------------------
	// Inner classes
	//------------------------------------------------------------

	/**
	 * Plugin result object.
	 */
	public static class PluginResult {

		public enum Status {
			ERROR,
			OK
		}

		public enum DataType {
			JSONObject,
			JSONArray,
			String
		}

		//------------------------------------------------------------
		// Attributes
		//------------------------------------------------------------

		Status m_status;
		/**
		 * Holds a JSONObject, JSONArray or String, according to the constructor used. getDataType
		 * and the typed getters return null for anything else.
		 */
		Object m_data;
		/**
		 * False in every constructor; only setKeepCallback changes it.
		 */
		boolean m_keepCallback;

		//------------------------------------------------------------
		// Constructor
		//------------------------------------------------------------

		/**
		 * Constructor
		 *
		 * @param status Status
		 */
		public PluginResult(Status status) {
			this.m_status = status;
			// The default payload is the text "{}" held as a String, so getDataType reports String
			// and getDataAsJSONObject returns null.
			this.m_data = "{}";
			this.m_keepCallback = false;
		}

		/**
		 * Constructor
		 *
		 * @param status Status
		 * @param msg    Data as String
		 */
		public PluginResult(Status status, String msg) {
			this.m_status = status;
			this.m_data = msg;
			this.m_keepCallback = false;
		}

		/**
		 * Constructor
		 *
		 * @param status Status
		 * @param msg    Data as JSONArray
		 */
		public PluginResult(Status status, JSONArray msg) {
			this.m_status = status;
			this.m_data = msg;
			this.m_keepCallback = false;
		}

		/**
		 * Constructor
		 *
		 * @param status Status
		 * @param msg    Data as JSONObject
		 */
		public PluginResult(Status status, JSONObject msg) {
			this.m_status = status;
			this.m_data = msg;
			this.m_keepCallback = false;
		}

		//------------------------------------------------------------
		// Getters & Setters
		//------------------------------------------------------------

		/**
		 * Return the data type
		 *
		 * @return Returns the data type
		 */
		public DataType getDataType() {
			if(this.m_data == null)
				return null;
			else if(this.m_data instanceof JSONObject)
				return DataType.JSONObject;
			else if(this.m_data instanceof JSONArray)
				return DataType.JSONArray;
			else if(m_data instanceof String)
				return DataType.String;
			else
				return null;
		}

		/**
		 * Return data object
		 *
		 * @return Returns the data as an object
		 */
		public Object getData() {
			return this.m_data;
		}

		/**
		 * Return data as JSONObject
		 *
		 * @return Returns data as JSONObject
		 */
		public JSONObject getDataAsJSONObject() {
			// Returns null on a type mismatch rather than throwing, so callers check getDataType
			// first or handle null.
			return m_data instanceof JSONObject ? (JSONObject) m_data : null;
		}

		/**
		 * Return data as JSONArray
		 *
		 * @return Returns data as JSONArray
		 */
		public JSONArray getDataAsJSONArray() {
			return m_data instanceof JSONArray ? (JSONArray) m_data : null;
		}

		/**
		 * Return data as String
		 *
		 * @return Returns data as String
		 */
		public String getDataAsString() {
			return m_data instanceof String ? (String) m_data : null;
		}

		/**
		 * Return the keep callback flag
		 *
		 * @return Returns the keep callback flag
		 */
		public boolean getKeepCallback() {
			return this.m_keepCallback;
		}

		/**
		 * Set the keep callback flag
		 *
		 * @param KeepCallback Keep callback flag
		 */
		public void setKeepCallback(boolean KeepCallback) {
			this.m_keepCallback = KeepCallback;
		}
	}

}
