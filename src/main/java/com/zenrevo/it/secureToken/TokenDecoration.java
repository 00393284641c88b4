package com.zenrevo.it.secureToken;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenrevo.it.secureToken.SecureTokenServer.idType;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask.HeaderDecorator;

/**
 * Add the user identifier as a bearer token to the Authorization header in
 * HTTP calls
 * 
 */
public class TokenDecoration {
	private Activity m_activity;
	private HeaderDecorator m_headerDecorator = null;
	private idType m_idType = null;

	/**
	 * Create instance of the utility class that will allow decoration for HTTP
	 * calls
	 * 
	 * @param activity
	 *            - current activity
	 * @param type
	 *            - identifier type used for the token, or null for the default
	 */
	public TokenDecoration(Activity activity, idType type) {
		m_activity = activity;
		m_idType = type;
	}

	/**
	 * Adds the Authorization header decorator to the given HTTP task.
	 * 
	 * @param connection
	 *            the HTTP task to decorate
	 */
	public void setTokenDecorator(EmbeddedHttpAsyncTask connection) {
		connection.addDecorator(initHD());
	}

	/**
	 * The decorator is created once. The header value is recomputed on each request, so a change
	 * of logged-in user applies from the next call.
	 */
	private HeaderDecorator initHD() {
		if (m_headerDecorator == null)
			m_headerDecorator = new HeaderDecorator() {
				String m_headerName = "Authorization";

				@Override
				public boolean isAvailable() {
					return SecureTokenServer.isUserIdentifierAvailable(m_activity, null);
				}

				@Override
				public String getHeaderValue() {
					// 1. get the name of the user which is logged in
					SharedPreferences prefLogin = m_activity
							.getSharedPreferences("in", Context.MODE_PRIVATE);
					// With no logged-in user, userName is null and is passed on as null.
					String userName = prefLogin.getString(
							"logged_in_user", null);

					// by default we get the inverter token, unless other id type
					// has been set in constructor
					idType type = (m_idType != null ? m_idType
							: idType.BY_INV_TOKEN);

					// 2. Return the stored user identifier as bearer token
					String userIdentifier = SecureTokenServer
							.getUserIdentifier(m_activity, userName,
									type.name());

					return "Bearer " + userIdentifier;
				}

				@Override
				public String getHeaderName() {
					return m_headerName;
				}
			};
		return m_headerDecorator;
	}
}
