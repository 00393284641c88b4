/*
 * Bridges JavaScript calls from the Cordova web view to secure-token and product-key storage.
 * initialize must run first: it gets the shared SecureTokenServer instance and a
 * RemoteConfigService seeded with the remote_config_defaults XML resource, and onResume then
 * starts remote config. execute dispatches on the action string, reads positional arguments from
 * the JSON array and answers through the CallbackContext. Login, EULA approval and the token
 * actions hand a CallbackWrap to the server and answer later, while the other actions send their
 * result before returning. CallbackWrap turns the project's Callback results into Cordova
 * PluginResults with an OK or ERROR status.
 */
package com.zenrevo.it.secureToken;

import android.util.Log;

import com.zenrevo.it.remoteconfig.RemoteConfigService;
import com.zenrevo.it.util.Callback;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the Plugin that the JavaScript code should use in order to ask
 * a Native Java code to do Secure Token operations.
 * 
 * All the Asynchronous operations are called using Callback and must be
 * implemented based on it
 * 
 */

public class SecureTokenPlugin extends CordovaPlugin {

	private static final String TAG = "SecureTokenPlugin";
	private SecureTokenServer secureTokenServer = null;
	/**
	 * Set in initialize and used in onResume, so onResume depends on initialize having run first.
	 */
	private RemoteConfigService m_remoteConfigService = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Initiate the Secure Token Server object
		secureTokenServer = SecureTokenServer.getInstance(cordova.getActivity());

		Log.d(TAG, "Initializing SecureTokenPlugin");

		// Initiate the remote config on start
		int res_id = cordova
				.getContext()
				.getResources()
				.getIdentifier("remote_config_defaults", "xml",
						cordova.getContext().getPackageName());

		m_remoteConfigService = RemoteConfigService.getInstance(
				cordova.getContext(), res_id);
	}

	@Override
	public void onResume(boolean multitasking) {
		// Remote config is started on every resume, not only once at startup, so it is started
		// again each time the app returns to the foreground.
		super.onResume(multitasking);
		// Start Remote Config on `OnResume` of plugin
		m_remoteConfigService.startRemoteConfig();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		if (action.equals("login")) {
			String userName = getStringOrNull(args.getString(0));
			String usernameKey = getStringOrNull(args.getString(1));
			String passKey = getStringOrNull(args.getString(2));
			// The reply is sent later by the server through this wrapper, so execute returns true
			// without calling callbackContext itself.
			CallbackWrap callback = CallbackWrap.create(callbackContext);
			secureTokenServer.doLogin(callback, userName, usernameKey, passKey);
			return true;
		} else if (action.equals("logout")) {

			// getBoolean throws JSONException when the argument is missing or not a boolean, and
			// that exception leaves execute uncaught.
			boolean clearUserName = args.getBoolean(0);
			secureTokenServer.logout(clearUserName);

			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;

		} else if (action.equals("approveEula")) {

			String eula = getStringOrNull(args.getString(0));
			String eulaKey = getStringOrNull(args.getString(1));
			String eulaVersion = getStringOrNull(args.getString(2));

			CallbackWrap callback = CallbackWrap.create(callbackContext);
			secureTokenServer.doApproveEula(callback, eula, eulaKey,
					eulaVersion);
			return true;

		} else if (action.equals("setNewUserPassword")) {

			String password = getStringOrNull(args.getString(0));
			String passwordKey = getStringOrNull(args.getString(1));

			if (secureTokenServer.setNewUserPassword(password, passwordKey)) {
				callbackContext.sendPluginResult(new PluginResult(Status.OK,
						new JSONObject("{}")));
			} else {
				// org.json accepts the single-quoted keys here, so JavaScript receives an object
				// like {"ERR":"Password not updated."} with ERROR status.
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
						new JSONObject("{'ERR':'Password not updated.'}")));
			}

			return true;

		} else if (action.equals("getAVAccessToken")) {

			String tokenKey = getStringOrNull(args.getString(0));

			CallbackWrap callback = CallbackWrap.create(callbackContext);
			secureTokenServer.doGetAVAccessTokenFromSecureStorage(callback,
					tokenKey);
			return true;

		} else if (action.equals("getInverterToken")) {

			String tokenKey = getStringOrNull(args.getString(0));

			CallbackWrap callback = CallbackWrap.create(callbackContext);
			secureTokenServer.doGetInverterTokenFromSecureStorage(callback,
					tokenKey);
			return true;

		} else if (action.equals("obtainInverterAccessToken")) {

			CallbackWrap callback = CallbackWrap.create(callbackContext);
			secureTokenServer.doObtainInverterAccessToken(callback);
			return true;

		} else if (action.equals("addInverterToken")) {

			// These arguments skip getStringOrNull, so a JavaScript null arrives as the text
			// "null" rather than Java null.
			String name = args.getString(0);
			String port = args.getString(1);
			String token = args.getString(2);

			if (secureTokenServer.addInverterToken(name, port, token)) {
				callbackContext
						.sendPluginResult(new PluginResult(Status.OK, "OK"));
				return true;
			} else {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
						"Error Saving Inverter Token for user: " + name));
				return true;
			}

		} else if (action.equals("devicesList")) {
			// The result array follows the iteration order of this set, so JavaScript should not
			// rely on any ordering of devices.
			Set<String> inverterIdentifiersSet = SecureTokenServer
					.listInverters(cordova.getActivity());

			JSONArray resultArray = new JSONArray();

			for (String inverterIdentifier : inverterIdentifiersSet) {

				// check if a product key is present
				boolean isPkAvailable = SecureTokenServer
						.isProductKeyAvailable(cordova.getActivity(),
								inverterIdentifier, false)
						|| SecureTokenServer
						.isProductKeyAvailable(cordova.getActivity(),
								inverterIdentifier, true);

				JSONObject inverterItem = new JSONObject();
				// add properties to the object
				inverterItem.put("essid", inverterIdentifier);
				inverterItem.put("productKey", isPkAvailable);

				// add the object to the array
				resultArray.put(inverterItem);
			}

			callbackContext.sendPluginResult(new PluginResult(Status.OK,
					resultArray));
			return true;

		} else if (action.equals("listInvertersWithPKAvailable")) {
			boolean deViewEnabled = args.getBoolean(0);

			Set<String> inverterIdentifiersSet = SecureTokenServer
					.listInvertersWithPKAvailable(cordova.getActivity(),
							deViewEnabled);
			// Each identifier in the set becomes one string element of the array.
			JSONArray resultArray = new JSONArray(inverterIdentifiersSet);

			callbackContext.sendPluginResult(new PluginResult(Status.OK,
					resultArray));
			return true;

		} else if (action.equals("isProductKeyAvailable")) {
			String inverterIdentifier = args.getString(0);
			boolean isDeView = args.getBoolean(1);

			JSONObject result = new JSONObject("{}");
			result.put("pk_available",
					SecureTokenServer.isProductKeyAvailable(
							cordova.getActivity(), inverterIdentifier, isDeView));

			callbackContext.sendPluginResult(new PluginResult(Status.OK, result));
			return true;

		} else if (action.equals("getProductKey")) {
			String inverterIdentifier = args.getString(0);
			boolean isDeView = args.getBoolean(1);

			JSONObject result = new JSONObject("{}");
			// When no key is available the reply is {"pk":""}, so an empty string, not null or an
			// error, means no product key.
			result.put(
					"pk",
					(SecureTokenServer.isProductKeyAvailable(
							cordova.getActivity(), inverterIdentifier, isDeView) ? SecureTokenServer
							.getProductKey(cordova.getActivity(),
									inverterIdentifier, isDeView) : ""));

			callbackContext.sendPluginResult(new PluginResult(Status.OK, result));
			return true;

		} else if (action.equals("addOrModifyProductKey")) {
			String inverterIdentifier = args.getString(0);
			String productKey = args.getString(1);
			boolean isDeView = args.getBoolean(2);

			if (SecureTokenServer.addInverterPK(cordova.getActivity(),
					inverterIdentifier, productKey, isDeView)) {
				callbackContext
						.sendPluginResult(new PluginResult(Status.OK, "OK"));
			} else {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
						"Product Key was not added."));
			}

			return true;

		} else if (action.equals("deleteInverterPK")) {
			String inverterIdentifier = args.getString(0);
			boolean isDeView = args.getBoolean(1);

			SecureTokenServer.deleteInverterPK(cordova.getActivity(),
					inverterIdentifier, isDeView);
			// OK is sent whatever deleteInverterPK did, because the call's outcome is not checked.
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;

		} else if (action.equals("deleteAllInvertersPK")) {
			boolean isDEViewEnabled = args.getBoolean(0);
			SecureTokenServer.deleteAllInvertersPK(cordova.getActivity(),
					isDEViewEnabled);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;

		} else {
			// Returning false tells Cordova the action is not handled by this plugin, and no
			// result is sent through callbackContext.
			return false;
		}
	}

	/**
	 * Method that return the relevant argument based on the String value of it.
	 * Cordova uses JavaScript "null" but for Java code we switch that back to
	 * Java null.
	 */
	private String getStringOrNull(String str) {
		// The match ignores case, so "null", "NULL" and "Null" all become Java null, and a real
		// argument with that text cannot be passed through.
		if (str.equalsIgnoreCase("null"))
			return null;

		return str;
	}

	/**
	 * class that uses the Callback Interface and control the Callback object of
	 * Cordova JS into Java object
	 * 
	 */
	private static class CallbackWrap extends Callback {
		/**
		 * The Cordova context for one JavaScript call; every result for that call is sent through
		 * it.
		 */
		private CallbackContext m_cordovaCallback;

		public static CallbackWrap create(CallbackContext callback) {
			return new CallbackWrap(callback);
		}

		private CallbackWrap(CallbackContext callback) {
			super();
			m_cordovaCallback = callback;
		}

		/**
		 * Called by the server on success; the data type carried by the result decides which
		 * Cordova PluginResult constructor is used.
		 */
		@Override
		public void success(Callback.PluginResult result) {
			m_cordovaCallback
					.sendPluginResult(createPluginResult(result, Status.OK));
		}

		@Override
		public void error(Callback.PluginResult result) {
			m_cordovaCallback.sendPluginResult(createPluginResult(result,
					Status.ERROR));
		}

		private org.apache.cordova.PluginResult createPluginResult(
				Callback.PluginResult result, org.apache.cordova.PluginResult.Status status) {
			org.apache.cordova.PluginResult pr = null;
			// The three cases map the result's String, JSONObject or JSONArray data onto the
			// Cordova constructor taking that same type.
			switch (result.getDataType()) {
			case String:
				pr = new org.apache.cordova.PluginResult(status,
						result.getDataAsString());
				break;
			case JSONObject:
				pr = new org.apache.cordova.PluginResult(status,
						result.getDataAsJSONObject());
				break;
			case JSONArray:
				pr = new org.apache.cordova.PluginResult(status,
						result.getDataAsJSONArray());
				break;
			default:
				return null;
			}

			// Copying keepCallback lets a server that reports several results, such as progress
			// followed by a final answer, keep the JavaScript callback open for later messages.
			pr.setKeepCallback(result.getKeepCallback());
			return pr;
		}
	}
}
