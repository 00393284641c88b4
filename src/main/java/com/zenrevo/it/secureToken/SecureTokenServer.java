/*
 * Stores the signed-in user's name, per-user tokens, password, port and EULA approval, and
 * per-inverter product keys, in private SharedPreferences. The instance methods answer through a
 * Callback with a JSON object, either OK with the requested fields or ERROR under "ERR"; the
 * static helpers need only a Context. Most user lookups treat a null user name as the signed-in
 * user. Every write uses apply(), so the change is visible to later reads at once while the disk
 * write completes in the background.
 */
package com.zenrevo.it.secureToken;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenrevo.it.util.Callback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's store of the signed-in user, the user's tokens and the inverters' product keys,
 * kept in the app's private SharedPreferences.
 * 
 * User data is kept under "<user>|<field>" in the users store, so a user's entries can be
 * forgotten together. Product keys are kept per inverter id (its SSID), in one store for the
 * DE-view and one for the other view.
 */
public class SecureTokenServer {

	/**
	 * The constant names serve as stored field keys; renaming one orphans the values already kept
	 * under it.
	 */
	public enum idType {
		BY_INV_TOKEN, // inverter access token
		BY_AV_TOKEN // portal access token
	}

	/**
	 * These store names and field keys are persisted; changing any of them loses the data stored
	 * under it.
	 */
	private static final String LOGIN_PREFERENCES = "in";
	private static final String LOGGED_IN_USER = "logged_in_user";
	private static final String USERS_PREFERENCES = "users";
	private static final String PK_PREFERENCES = "inverters_pk";
	private static final String PK_DE_VIEW_PREFERENCES = "inverters_pk_de_view";
	private static final String PASSWORD = "password";
	private static final String PORT = "port";
	private static final String EULA = "eula";
	private static final String EULA_VERSION = "eula_version";

	private static SecureTokenServer ms_instance;

	private Activity m_activity;

	private SecureTokenServer(Activity activity) {
		m_activity = activity;
	}

	/**
	 * A request from a different activity replaces the instance, so it never keeps an old
	 * activity; the lock makes concurrent callers share one instance.
	 */
	public static synchronized SecureTokenServer getInstance(Activity activity) {
		if (ms_instance == null || ms_instance.m_activity != activity)
			ms_instance = new SecureTokenServer(activity);
		return ms_instance;
	}

	// ------------------------------------------------------------
	// User
	// ------------------------------------------------------------

	public String getLoggedInUser() {
		return loggedInUser(m_activity);
	}

	/**
	 * Signs userName in. usernameKey is kept as the user's portal token, passKey as the password.
	 */
	public void doLogin(Callback callback, String userName, String usernameKey, String passKey) {
		if (userName == null || userName.isEmpty()) {
			sendError(callback, "User name is missing.");
			return;
		}
		// The sign-in is written even when both keys are null; a null key leaves that user's
		// earlier value in place. Success sends {"user": name}.
		m_activity.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(LOGGED_IN_USER, userName).apply();
		if (usernameKey != null)
			putUserValue(m_activity, userName, idType.BY_AV_TOKEN.name(), usernameKey);
		if (passKey != null)
			putUserValue(m_activity, userName, PASSWORD, passKey);
		sendSuccess(callback, "user", userName, null, null);
	}

	/**
	 * Signs the user out; with clearUserName the password, tokens and EULA kept for that user are
	 * forgotten too.
	 */
	public void logout(boolean clearUserName) {
		// Read before removal, because afterwards no one is signed in.
		String userName = getLoggedInUser();
		m_activity.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(LOGGED_IN_USER).apply();
		if (clearUserName && userName != null) {
			SharedPreferences users = users(m_activity);
			SharedPreferences.Editor editor = users.edit();
			for (String key : users.getAll().keySet()) {
				// The "|" separator matters: clearing "bob" removes "bob|password" but not
				// "bobby|password".
				if (key.startsWith(userName + "|"))
					editor.remove(key);
			}
			editor.apply();
		}
	}

	/**
	 * Records that the user named by eulaKey (null for the signed-in one) approved eula at
	 * eulaVersion.
	 */
	public void doApproveEula(Callback callback, String eula, String eulaKey, String eulaVersion) {
		// Any name given in eulaKey is used; a null eulaKey means the signed-in user. A null
		// eulaVersion is still stored and sent.
		String userName = userOrLoggedIn(m_activity, eulaKey);
		if (userName == null || eula == null) {
			sendError(callback, "EULA not approved.");
			return;
		}
		putUserValue(m_activity, userName, EULA, eula);
		putUserValue(m_activity, userName, EULA_VERSION, eulaVersion);
		sendSuccess(callback, "eula", eula, "version", eulaVersion);
	}

	public boolean setNewUserPassword(String password, String passwordKey) {
		String userName = userOrLoggedIn(m_activity, passwordKey);
		// Returns false without writing when no user resolves or the password is empty.
		if (userName == null || password == null || password.isEmpty())
			return false;
		putUserValue(m_activity, userName, PASSWORD, password);
		return true;
	}

	public String getUserPassword(String userName) {
		// Unlike most lookups, a null userName here does not fall back to the signed-in user; it
		// simply gives null.
		return getUserValue(m_activity, userName, PASSWORD);
	}

	// ------------------------------------------------------------
	// Tokens
	// ------------------------------------------------------------

	public void doGetAVAccessTokenFromSecureStorage(Callback callback, String tokenKey) {
		// A null tokenKey falls back to the signed-in user; no user, or no stored token, sends the
		// error.
		String token = getUserIdentifier(m_activity, tokenKey, idType.BY_AV_TOKEN.name());
		if (token == null)
			sendError(callback, "Access token not found.");
		else
			sendSuccess(callback, "token", token, null, null);
	}

	public void doGetInverterTokenFromSecureStorage(Callback callback, String tokenKey) {
		sendInverterToken(callback, userOrLoggedIn(m_activity, tokenKey));
	}

	public void doObtainInverterAccessToken(Callback callback) {
		// Always uses the signed-in user; with nobody signed in the error is sent.
		sendInverterToken(callback, getLoggedInUser());
	}

	/**
	 * Keeps token, and its port, as the inverter token of the user called name.
	 */
	public boolean addInverterToken(String name, String port, String token) {
		// port is stored unchecked and may be null.
		if (name == null || name.isEmpty() || token == null || token.isEmpty())
			return false;
		putUserValue(m_activity, name, idType.BY_INV_TOKEN.name(), token);
		putUserValue(m_activity, name, PORT, port);
		return true;
	}

	private void sendInverterToken(Callback callback, String userName) {
		String token = getUserValue(m_activity, userName, idType.BY_INV_TOKEN.name());
		if (token == null)
			sendError(callback, "Inverter token not found.");
		else
			sendSuccess(callback, "token", token, PORT, getUserValue(m_activity, userName, PORT));
	}

	/**
	 * True when any identifier is kept for userName (null for the signed-in user).
	 */
	public static boolean isUserIdentifierAvailable(Context context, String userName) {
		String user = userOrLoggedIn(context, userName);
		// Either token type is enough; a password or EULA alone does not count.
		for (idType type : idType.values()) {
			if (getUserValue(context, user, type.name()) != null)
				return true;
		}
		return false;
	}

	public static String getUserIdentifier(Context context, String userName, String idTypeName) {
		return getUserValue(context, userOrLoggedIn(context, userName), idTypeName);
	}

	// ------------------------------------------------------------
	// Product keys
	// ------------------------------------------------------------

	public static boolean addInverterPK(Context context, String inverterId, String productKey, boolean deView) {
		// Null or empty ids and keys are rejected with false, and nothing is written.
		if (inverterId == null || inverterId.isEmpty() || productKey == null || productKey.isEmpty())
			return false;
		productKeys(context, deView).edit().putString(inverterId, productKey).apply();
		return true;
	}

	public static String getProductKey(Context context, String inverterId, boolean deView) {
		return productKeys(context, deView).getString(inverterId, null);
	}

	public static boolean isProductKeyAvailable(Context context, String inverterId, boolean deView) {
		return getProductKey(context, inverterId, deView) != null;
	}

	public static void deleteInverterPK(Context context, String inverterId, boolean deView) {
		productKeys(context, deView).edit().remove(inverterId).apply();
	}

	public static void deleteAllInvertersPK(Context context, boolean deView) {
		productKeys(context, deView).edit().clear().apply();
	}

	public static Set<String> listInvertersWithPKAvailable(Context context, boolean deView) {
		// Returned as a copy, because the map from getAll must not be modified and the caller may
		// change the set.
		return new HashSet<>(productKeys(context, deView).getAll().keySet());
	}

	/**
	 * Inverters with a product key in either store.
	 */
	public static Set<String> listInverters(Context context) {
		Set<String> inverters = listInvertersWithPKAvailable(context, false);
		// An inverter present in both stores appears once.
		inverters.addAll(listInvertersWithPKAvailable(context, true));
		return inverters;
	}

	// ------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------

	private static SharedPreferences productKeys(Context context, boolean deView) {
		return context.getSharedPreferences(deView ? PK_DE_VIEW_PREFERENCES : PK_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static SharedPreferences users(Context context) {
		return context.getSharedPreferences(USERS_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String loggedInUser(Context context) {
		return context.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE).getString(LOGGED_IN_USER, null);
	}

	private static String userOrLoggedIn(Context context, String userName) {
		return userName != null ? userName : loggedInUser(context);
	}

	private static String getUserValue(Context context, String userName, String field) {
		// A null user returns null at once, instead of looking up a key that begins with "null|".
		if (userName == null)
			return null;
		return users(context).getString(userName + "|" + field, null);
	}

	private static void putUserValue(Context context, String userName, String field, String value) {
		// Callers check userName beforehand; this helper writes whatever it is given.
		users(context).edit().putString(userName + "|" + field, value).apply();
	}

	private static void sendSuccess(Callback callback, String key, String value, String otherKey, String otherValue) {
		JSONObject response = new JSONObject();
		try {
			response.put(key, value);
			if (otherKey != null)
				response.put(otherKey, otherValue);
		} catch (JSONException e) {
			// The exception is only printed, and whatever was put before it is still sent.
			e.printStackTrace();
		}
		callback.sendPluginResult(new Callback.PluginResult(Callback.PluginResult.Status.OK, response));
	}

	private static void sendError(Callback callback, String message) {
		JSONObject response = new JSONObject();
		try {
			response.put("ERR", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Errors always carry their text under the single key "ERR".
		callback.sendPluginResult(new Callback.PluginResult(Callback.PluginResult.Status.ERROR, response));
	}
}
