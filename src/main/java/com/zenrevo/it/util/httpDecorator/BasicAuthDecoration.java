package com.zenrevo.it.util.httpDecorator;

import android.util.Base64;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask.HeaderDecorator;

import java.nio.charset.StandardCharsets;

/**
 * Add the user's credentials as HTTP basic authentication to the Authorization header in HTTP
 * calls
 * 
 */
public class BasicAuthDecoration {
	private String m_userName;
	private String m_password;
	private HeaderDecorator m_headerDecorator = null;

	/**
	 * Create instance of the utility class that will allow decoration for HTTP
	 * calls
	 * 
	 * @param userName
	 *            - user name
	 * @param password
	 *            - user password
	 */
	public BasicAuthDecoration(String userName, String password) {
		m_userName = userName;
		m_password = password;
	}

	/**
	 * Adds the Authorization header decorator to the given HTTP task.
	 * 
	 * @param connection
	 *            the HTTP task to decorate
	 */
	public void setBasicAuthDecorator(EmbeddedHttpAsyncTask connection) {
		connection.addDecorator(initHD());
	}

	private HeaderDecorator initHD() {
		if (m_headerDecorator == null)
			m_headerDecorator = new HeaderDecorator() {
				String m_headerName = "Authorization";

				@Override
				public boolean isAvailable() {
					return m_userName != null && m_password != null;
				}

				@Override
				public String getHeaderValue() {
					// "user:password" in Base64, e.g. "Basic dXNlcjpwYXNz" for user and pass
					byte[] credentials = (m_userName + ":" + m_password).getBytes(StandardCharsets.UTF_8);
					return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
				}

				@Override
				public String getHeaderName() {
					return m_headerName;
				}
			};
		return m_headerDecorator;
	}
}
